/*
 * Sorts the active network into none, mobile or Wi-Fi through ConnectivityManager. That answer and
 * the raw NetworkInfo go to a replaceable policy, which decides whether the network is active and
 * whether downloads may run. get makes one shared instance, and init binds it to the application
 * context and registers a connectivity receiver. On each change the receiver asks get() for the
 * current instance to post the status event. Before init the monitor has no context, so it reports
 * no network.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EV;

/**
 * Tells which network the device is on and asks the app's policy whether it may be used;
 * posts "evNetworkMonitorStatusUpdate" when the network or the policy's settings change.
 */
public class NetworkMonitor
{
    public static final String EV_NETWORK_MONITOR_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";

    public enum NETWORK
    {
        NONE, MOBILE, WIFI
    }

    public interface NetworkPolicy
    {
        boolean networkActive(NETWORK network, NetworkInfo ni);

        boolean networkProperFordownload(NETWORK network, NetworkInfo ni);
    }

    /** Any connection will do. */
    protected static class AnyNetworkPolicy implements NetworkPolicy
    {
        @Override
        public boolean networkActive(NETWORK network, NetworkInfo ni)
        {
            return network != NETWORK.NONE;
        }

        @Override
        public boolean networkProperFordownload(NETWORK network, NetworkInfo ni)
        {
            return network != NETWORK.NONE;
        }
    }

    private static NetworkMonitor instance;

    protected Context mCtx;
    /**
     * Until setPolicy is called, every connected network counts as active and fit for downloads.
     */
    protected NetworkPolicy mPolicy = new AnyNetworkPolicy();

    public static synchronized NetworkMonitor get()
    {
        if (instance == null)
            instance = new NetworkMonitor();
        return instance;
    }

    /**
     * Gives the monitor the app's context and follows connectivity changes; the app calls this at
     * start. Until then there is no network. Another app instance gets a monitor of its own.
     */
    public static synchronized NetworkMonitor init(Context ctx)
    {
        NetworkMonitor monitor = get();
        // The application context is kept, not the caller's, so an Activity passed in is not held
        // by the shared instance.
        Context app = ctx.getApplicationContext();
        if (monitor.mCtx != app)
        {
            // Calling init again with the same application context registers no second receiver.
            if (monitor.mCtx != null)
                monitor = instance = new NetworkMonitor();
            monitor.mCtx = app;
            // The receiver calls get() on each broadcast, so it reports through whichever instance
            // is current.
            app.registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    get().fireNetworkStatusUpdate();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return monitor;
    }

    public void setPolicy(NetworkPolicy policy)
    {
        mPolicy = policy;
    }

    public NetworkInfo getNetworkInfo()
    {
        if (mCtx == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public NETWORK getNetwork()
    {
        NetworkInfo ni = getNetworkInfo();
        // A network that is present but not connected counts as NONE.
        if (ni == null || !ni.isConnected())
            return NETWORK.NONE;
        switch (ni.getType())
        {
            case ConnectivityManager.TYPE_WIFI:
            // Ethernet is treated like Wi-Fi; every other connected type, mobile data among them,
            // counts as MOBILE.
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK.WIFI;
            default:
                return NETWORK.MOBILE;
        }
    }

    /** Asked before each download starts. */
    public boolean isNetworkProperForDownload()
    {
        return mPolicy.networkProperFordownload(getNetwork(), getNetworkInfo());
    }

    /** Posts whether the policy counts the current network as active. */
    public void fireNetworkStatusUpdate()
    {
        // getNetwork and getNetworkInfo each query ConnectivityManager, so the two arguments come
        // from separate reads.
        EV.post(EV_NETWORK_MONITOR_STATUS_UPDATE, mPolicy.networkActive(getNetwork(), getNetworkInfo()));
    }
}
