/*
 * Drives MainActivity's login screens and the publisher subscription class against the account
 * server that Start runs, then checks dialog messages, document access and the status reports that
 * server records. Before each test a fresh activity is launched, the token lifetime is reset to an
 * hour and the user "reader" is added with every delivery day; after each test every valid abo is
 * removed, so the next test starts logged out. The helpers share the activity and the static Start
 * servers: login fills and submits the login fragment and waits for its progress view to go, and
 * awaitReport polls the reports recorded past a given count.
 */
package com.obnomex.swmh;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.externalAbo.HCSB_SWMHExternalAbo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

import static com.obnomex.p4p.AppJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The publisher subscription (HCSB) of SpecApp against the stand-in of its auth server: log in,
 * forgotten password, log out and the background check, then the rules of its products.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtAboJobsTest
{
    /**
     * Launched anew in start() for every test; login, find and the assertions on views all work on
     * this instance.
     */
    MainActivity activity;

    @BeforeClass
    public static void startStandIns() throws Exception
    {
        Start.startStandIns();
    }

    @AfterClass
    public static void stopStandIns()
    {
        // The servers started once in startStandIns serve every test of the class and are stopped
        // only here.
        Start.server.stop();
    }

    @Before
    public void start() throws Exception
    {
        activity = Start.launch();
        // Some tests shorten the token lifetime on the shared server, so each test first resets it
        // to 3600 s.
        Start.extAbo.setTokenLifetimeSeconds(3600);
        // Expiry is in epoch seconds: now plus 30 × 24 × 3600 = 2,592,000 s, thirty days ahead;
        // the mask "1111111" has one flag per weekday, all set.
        addUser("reader", "1111111", System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
    }

    @After
    public void logOut()
    {
        // Without this, the next test's launch would find the previous test's abo still valid.
        for(ExternalAbo abo : ExternalAbo.getValidAbos()) {
            abo.remove();
        }
    }

    static void addUser(String name, String deliveryDays, long validTil) throws Exception
    {
        // Every user gets the password "secret"; the record under "mp_1" holds the ePaper flag,
        // the weekday mask and the expiry that the access rules tested below depend on.
        Start.extAbo.addUser(name, "secret", new JSONObject().put("mp_1", new JSONObject().put("ePaper", 1)
                .put("delivery_days", deliveryDays).put("valid_til", validTil)));
    }

    static PdfDocument doc(int id)
    {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    static boolean access(int docId)
    {
        return App.get().abo().hasDocAccess(doc(docId));
    }

    static String message()
    {
        // Reads the most recent alert dialog, so it reflects the dialog shown by the step just
        // before.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void awaitReport(int count, String report) throws InterruptedException
    {
        waitFor(() -> {
            List<String> reports = Start.account.getExtAboReports();
            // Only reports past index count are searched, so a matching report sent before the
            // step under test can't satisfy the wait; callers take count from the list size just
            // before that step.
            return reports.subList(count, reports.size()).contains(report);
        });
    }

    void login(String user, String password) throws InterruptedException
    {
        // Idling the main looper runs the fragment transaction, so the edit fields exist before
        // findViewById looks them up.
        activity.showLoginMenuFragment(false);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.loginUserNameEdit)).setText(user);
        ((EditText) activity.findViewById(R.id.loginPasswordEdit)).setText(password);
        activity.findViewById(R.id.loginLoginBtn).performClick();
        // The login runs behind a blocking progress view; once it is hidden, the result and its
        // dialog are in place for the assertions.
        waitFor(() -> !activity.blockingProgressViewVisible());
    }

    static <T extends View> T find(View v, Class<T> type)
    {
        // Depth-first and pre-order: a view is tested before its children, so the first match in
        // layout order wins; null when nothing in the tree matches.
        if(type.isInstance(v))
            return type.cast(v);
        // The instanceof test in the loop condition ends the loop at once for a view that has no
        // children.
        for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if(found != null)
                return found;
        }
        return null;
    }

    @Test
    public void logsInWithThePublisherSubscription() throws Exception
    {
        // the boarding login of the first start refuses an empty field
        activity.findViewById(R.id.login_action).performClick();
        // Nothing was typed, and the same error as for a wrong password is expected.
        assertEquals(activity.getString(R.string.loginError), message());
        login("reader", "wrong");
        assertEquals(activity.getString(R.string.loginError), message());
        assertFalse(activity.hasExternalAbo());
        assertFalse(access(1001));

        // Taken just before the successful login, so awaitReport ignores earlier reports.
        int reports = Start.account.getExtAboReports().size();
        login("reader", "secret");
        assertEquals("Sie haben sich erfolgreich angemeldet.", message());
        assertTrue(activity.hasExternalAbo());
        // The all-days user opens documents 1001 and 1101 but not 2001.
        assertTrue(access(1001));
        assertTrue(access(1101));
        assertFalse(access(2001));
        awaitReport(reports, "[10] Verlagsabo 1");

        // a second login that fails keeps the stored login: the next start is logged in
        login("reader", "wrong");
        assertEquals(activity.getString(R.string.loginError), message());
        // The record restored as at a new start equals the one valid abo, so the failed login
        // replaced nothing.
        assertEquals(List.of(SWMHApp.get().createExternalAboInstance()), ExternalAbo.getValidAbos());
    }

    @Test
    public void opensTheForgottenPasswordPage() throws Exception
    {
        activity.showLoginMenuFragment(false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.loginRemindPasswordBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup holds the WebView somewhere below its root view, so it is searched for by
        // type.
        WebView page = find(activity.getSupportFragmentManager().findFragmentByTag("bigPopup").getView(), WebView.class);
        assertEquals(App.get().getState().getMainJSON().getParameter("forgottenPWUrl"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logsOut() throws Exception
    {
        login("reader", "secret");
        activity.showMenuFragment(false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = activity.findViewById(R.id.burgerMenuLoginText);
        assertEquals(activity.getString(R.string.menuLogoutBtn), label.getText().toString());

        int reports = Start.account.getExtAboReports().size();
        activity.findViewById(R.id.burgerMenuLoginBtn).performClick();
        // Logging out asks for confirmation; the positive button confirms, and idling lets the
        // menu label change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.hasExternalAbo());
        assertEquals(activity.getString(R.string.menuLoginBtn), label.getText().toString());
        assertFalse(access(1001));
        awaitReport(reports, "[10] Verlagsabo 0");
    }

    @Test
    public void keepsTheSubscriptionValidWithItsTokens() throws Exception
    {
        // A two-second token is sure to have expired by the time the restored abo is checked.
        Start.extAbo.setTokenLifetimeSeconds(2);
        int reports = Start.account.getExtAboReports().size();
        login("reader", "secret");
        awaitReport(reports, "[10] Verlagsabo 1");
        // Set back before the refresh, so the refreshed token lasts an hour and the second check
        // can use it.
        Start.extAbo.setTokenLifetimeSeconds(3600);
        // 2100 ms is just over the 2 s lifetime, so the stored token has expired.
        Thread.sleep(2100);
        // as at the next start: the stored record, whose token has expired, is refreshed
        ExternalAbo restored = SWMHApp.get().createExternalAboInstance();
        assertEquals(List.of(restored), ExternalAbo.getValidAbos());
        reports = Start.account.getExtAboReports().size();
        assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, restored.check());
        awaitReport(reports, "[10] Verlagsabo 1");
        // the refreshed token is used while it is valid
        assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, restored.check());
        assertTrue(access(1001));
    }

    @Test
    public void coversTheIssuesOfItsDeliveryDaysUntilItsLastDay() throws Exception
    {
        Calendar day = Calendar.getInstance();
        day.setTime(doc(1001).getReleaseDateFull());
        // Flag index is DAY_OF_WEEK − 1, with Calendar.SUNDAY = 1 at index 0; for a Wednesday
        // release (4) the mask becomes "0001000".
        char[] mask = "0000000".toCharArray();
        mask[day.get(Calendar.DAY_OF_WEEK) - 1] = '1';
        addUser("weekday", new String(mask), System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
        HCSB_SWMHExternalAbo abo = new HCSB_SWMHExternalAbo("weekday", "secret");
        // checkNewLogin is called on the abo directly, without the login screen.
        assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, abo.checkNewLogin());
        assertTrue(abo.hasDocAccess(doc(1001)));
        // Relies on 1002 being released on another weekday than 1001.
        assertFalse(abo.hasDocAccess(doc(1002)));

        // valid_til at the start of the day of issue 1002, which is released later that day
        day.setTime(doc(1002).getReleaseDateFull());
        // Clearing hour, minute and second gives local midnight; the leftover milliseconds are
        // dropped by the division by 1000.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        addUser("lastday", "1111111", day.getTimeInMillis() / 1000);
        abo = new HCSB_SWMHExternalAbo("lastday", "secret");
        assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, abo.checkNewLogin());
        assertFalse(abo.hasDocAccess(doc(1001)));
        assertTrue(abo.hasDocAccess(doc(1002)));
        assertTrue(abo.hasDocAccess(doc(1003)));
    }

    @Test
    public void dropsTheSubscriptionAfterTheRetryOfAFailedCheckFails() throws Exception
    {
        login("reader", "secret");
        ExternalAbo abo = ExternalAbo.getValidAbos().get(0);
        // While down, the server answers no check; the first failed check keeps the abo, the
        // second drops it.
        Start.extAbo.setDown(true);
        try
        {
            assertEquals(ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK, abo.check());
            assertTrue(activity.hasExternalAbo());
            assertEquals(ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK, abo.check());
            assertFalse(activity.hasExternalAbo());
        }
        finally
        {
            // Done in finally so a failing assertion can't leave the shared server down for later
            // tests.
            Start.extAbo.setDown(false);
        }
    }
}
