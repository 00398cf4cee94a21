/*
 * A single shared instance maps request codes to callbacks. request() either answers at once or
 * stores the callback under a new code and asks the system. processOnRequestPermissionsResult
 * finds the callback by code, removes it and calls it once. Codes are never reused within a
 * process run.
 */
package com.obnomex.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/**
 * Asks for runtime permissions and hands each answer to the callback of its request; activities
 * pass their onRequestPermissionsResult here first.
 */
public class PermissionHandler
{
    public interface PermissionCallback
    {
        void onPermissionsResult(boolean allGranted);
    }

    /**
     * Codes start here and rise by one for each request that goes to the system.
     */
    private static final int FIRST_REQUEST_CODE = 0x5100;

    private static PermissionHandler instance;

    private final SparseArray<PermissionCallback> mPending = new SparseArray<>();
    private int mNextCode = FIRST_REQUEST_CODE;

    public static synchronized PermissionHandler get()
    {
        if (instance == null)
            instance = new PermissionHandler();
        return instance;
    }

    /** Calls back at once when every permission is granted already. */
    public synchronized void request(Activity activity, String[] permissions, PermissionCallback callback)
    {
        // An empty permissions array stays granted and calls back true at once.
        boolean granted = true;
        // All must be granted already; if one is missing, the whole array is requested again.
        for (String p : permissions)
            granted &= activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        if (granted)
        {
            callback.onPermissionsResult(true);
            return;
        }
        int code = mNextCode++;
        mPending.put(code, callback);
        activity.requestPermissions(permissions, code);
    }

    /**
     * @return true when the result answers a request made here
     */
    public synchronized boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Unknown codes return false, so the activity handles those results itself.
        PermissionCallback callback = mPending.get(requestCode);
        if (callback == null)
            return false;
        // Removed before the callback runs, so a second result with the same code returns false.
        mPending.remove(requestCode);
        // An empty result array, which the system sends for an interrupted request, counts as
        // denied.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults)
            granted &= r == PackageManager.PERMISSION_GRANTED;
        callback.onPermissionsResult(granted);
        return true;
    }
}
