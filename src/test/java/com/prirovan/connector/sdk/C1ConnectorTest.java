/*
 * Drives every connector job against C1StandInServer over real HTTP. It checks both the parsed
 * response and the state the connector keeps afterwards: tracking id, session token, user id and
 * session mode. Calls are asynchronous, so each one goes through ok or failure, which pass a
 * latch-backed Result as the callback and wait up to ten seconds. A fresh server, settings and
 * connector are made for every test, so accounts, devices and sessions never carry over; many
 * tests first register a user or device because later calls depend on them.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obnomex.standin.StandInServer;
import com.prirovan.connector.sdk.datamodel.Entitlement;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUserLoginNameResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.remoting.C1ConnectorWebServiceException;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.server.C1StandInServer;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The connector's jobs, each from its public call through WebService to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class C1ConnectorTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private C1StandInServer server;
    /**
     * The settings object stays referenced here, so a test can change keys or URLs after the
     * connector is built, as the signing and proxy tests do.
     */
    private C1ConnectorSettings settings;
    private C1Connector connector;

    @Before
    public void setUp() throws Exception {
        server = new C1StandInServer();
        settings = new C1ConnectorSettings();
        settings.setApiBaseUrl(server.baseUrl());
        settings.setCipBaseUrl(server.baseUrl());
        settings.setAppId("app");
        settings.setStoreId("store");
        settings.setNtpTimeSync(false);
        settings.setDisableBillingClientFeatures(true);
        connector = new C1Connector(context, settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setsUpTheDeviceIdentity() throws Exception {
        // A device id exists from construction, before any request is made.
        assertNotNull(connector.getUserModel().getDeviceId());
        // Registering the device stores the returned tracking id in the connector, and updating
        // the device keeps it.
        C1ConnectorTrackingIdResponse device = ok(cb -> connector.registerDeviceForService("epaper", cb));
        assertEquals(device.getTracking_id(), connector.getTrackingId());
        ok(cb -> connector.updateDeviceOnService("epaper", null, cb));
        assertEquals(device.getTracking_id(), connector.getTrackingId());

        // a generated tracking id only reaches the callback
        C1ConnectorTrackingIdResponse generated = ok(connector::generateTrackingId);
        assertNotEquals(device.getTracking_id(), generated.getTracking_id());
        assertEquals(device.getTracking_id(), connector.getTrackingId());
    }

    @Test
    public void signedRequestsNeedKeySecretAndTheRightSignature() throws Exception {
        // Turning on signed headers fails until both a client key and a secret are set.
        assertThrows(PreferencesException.class, () -> connector.enableNetworkSecurityHeader(true));
        // Server and connector share the same key pair, so the signed request is accepted.
        server.setClient("key", "secret");
        settings.setClientKey("key");
        settings.setClientSecret("secret");
        connector.enableNetworkSecurityHeader(true);
        ok(cb -> connector.registerDeviceForService("epaper", cb));

        // The settings change is picked up by the next request, and the server rejects its
        // signature with 401.
        settings.setClientSecret("guess");
        assertEquals(401, failure(cb -> connector.registerDeviceForService("epaper", cb)).getStatus());
    }

    @Test
    public void logsInAndManagesGlobalAndServiceSessions() throws Exception {
        register("ada", "pw1");
        // A login ticket is fetched before the global session is created.
        ok(connector::createLoginTicket);
        C1ConnectorSessionResponse session = ok(cb -> connector.createGlobalSession("ada", "pw1", cb));
        // The session id becomes the global session token, and a password login sets the mode to
        // INTERNAL.
        assertEquals(session.getSession().getId(), connector.getGlobalSessionToken());
        assertEquals(C1ConnectorSessionMode.INTERNAL, connector.getSessionMode());

        // The order is service ticket, then service session, then validation of the stored service
        // ticket; the validated session belongs to the logged-in user.
        ok(cb -> connector.createServiceTicket("epaper", cb));
        ok(cb -> connector.createServiceSession("epaper", cb));
        C1ConnectorSessionResponse service = ok(cb -> connector.validateServiceSession(connector.getServiceSessionTicket(), cb));
        assertEquals(connector.getUserId(), service.getSession().getUser().getId());
        ok(connector::validateGlobalSession);

        // Signing out clears the token, user id and session mode locally as well as on the server.
        ok(cb -> connector.signOut("epaper", cb));
        assertNull(connector.getGlobalSessionToken());
        assertNull(connector.getUserId());
        assertEquals(C1ConnectorSessionMode.UNDEFINED, connector.getSessionMode());

        // the ended session is unknown to the server
        connector.getUserModel().setSessionId(session.getSession().getId());
        WebServiceException unknown = failure(connector::validateGlobalSession);
        assertEquals(404, unknown.getStatus());
        // The cause carries the parsed error body with its own status.
        assertEquals(ApiResponseStatus.NOT_FOUND, ((C1ConnectorWebServiceException) unknown.getCause()).getStatus());
    }

    @Test
    public void signsOnThroughSsoAndJwt() throws Exception {
        ok(cb -> connector.registerDeviceForService("epaper", cb));
        register("ada", "pw1");
        // The user model is cleared except for the tracking id, so the SSO call below starts with
        // no session.
        connector.getUserModel().deleteExceptTrackingId();

        // An SSO session fills the same token and user id fields as a password login but sets the
        // mode to EXTERNAL.
        C1ConnectorSSOSessionResponse sso = ok(cb -> connector.createGlobalSSOSession("store", "epaper", cb));
        assertEquals(sso.getSession_id(), connector.getGlobalSessionToken());
        assertEquals(sso.getUser_id(), connector.getUserId());
        assertEquals(C1ConnectorSessionMode.EXTERNAL, connector.getSessionMode());
        ok(cb -> connector.validateServiceSSOSession("epaper", sso.getSession_id(), false, cb));
        ok(cb -> connector.signOut("epaper", cb));
        // After sign-out the SSO session is gone, so validating it gives 404.
        assertEquals(404, failure(cb -> connector.validateServiceSSOSession("epaper", sso.getSession_id(), false, cb)).getStatus());

        // Setting a JSON Web Token alone switches the mode to JWT, and signing out resets it to
        // UNDEFINED.
        connector.setJSONWebToken("token");
        assertEquals(C1ConnectorSessionMode.JWT, connector.getSessionMode());
        ok(cb -> connector.signOut("epaper", cb));
        assertEquals(C1ConnectorSessionMode.UNDEFINED, connector.getSessionMode());
    }

    @Test
    public void wrongPasswordFailsWith403AndTheParsedErrorBody() throws Exception {
        register("ada", "pw1");
        ok(connector::createLoginTicket);
        WebServiceException e = failure(cb -> connector.createGlobalSession("ada", "nope", cb));
        assertEquals(403, e.getStatus());
        C1ConnectorWebServiceException body = (C1ConnectorWebServiceException) e.getCause();
        assertEquals(ApiResponseStatus.FORBIDDEN, body.getStatus());
        // The first error code in the body names the failure.
        assertEquals("bad_credentials", body.getErrors()[0].getCode());
        // A failed login leaves no token behind.
        assertNull(connector.getGlobalSessionToken());
    }

    @Test
    public void aCompleteSessionReportsFailuresToTheCaller() throws Exception {
        register("ada", "pw1");
        // The combined login passes the 403 from its failing step on to the caller.
        assertEquals(403, failure(cb -> connector.createCompleteSession("ada", "nope", "epaper", false, cb)).getStatus());

        // an HTML error page, as a proxy answers, instead of the login server
        StandInServer proxy = new StandInServer().start();
        // Only the login base URL moves to the proxy; a slash is appended to match the form of
        // server.baseUrl(), to which paths are joined directly.
        settings.setCipBaseUrl(proxy.getBaseUrl() + "/");
        WebServiceException e = failure(cb -> connector.createCompleteSession("ada", "pw1", "epaper", false, cb));
        // The proxy is stopped before the assertions, so a failing assertion can't leave it
        // running.
        proxy.stop();
        // The proxy's 404 page is not an error body, yet the cause still carries the HTTP code and
        // the same message as the outer exception.
        assertEquals(404, ((C1ConnectorWebServiceException) e.getCause()).getResponseCode());
        assertEquals(e.getMessage(), e.getCause().getMessage());
    }

    @Test
    public void managesTheUserAccount() throws Exception {
        // This is the long registration form; the locale given here comes back from getUserInfo
        // below.
        ok(cb -> connector.registerUser("Ms", "ada", "Ada", "pw1", "de_DE", 0L, null, false, cb));
        // A new account starts as registered, and ACTIVATE moves it to activated.
        assertEquals("registered", ((C1ConnectorGetUserStateResponse) ok(cb -> connector.getUserAccountState("epaper", cb))).getState());
        ok(cb -> connector.updateUserAccountState(ManagerEntity.UserState.ACTIVATE, cb));
        assertEquals("activated", ((C1ConnectorGetUserStateResponse) ok(connector::getUserAccountState)).getState());
        assertEquals("de_DE", ((C1ConnectorGetUserInfoResponse) ok(cb -> connector.getUserInfo("locale", cb))).getValue());

        ok(cb -> connector.updateUserLoginName("ada2", cb));
        ok(cb -> connector.updateUserLoginAlias("A.", cb));
        ok(cb -> connector.updateUserLoginPassword("pw1", "pw2", cb));
        // After the change, the old password is refused with 403, while the new login name and
        // password still sign in.
        assertEquals(403, failure(cb -> connector.updateUserLoginPassword("pw1", "pw3", cb)).getStatus());
        C1ConnectorUserLoginNameResponse login = ok(connector::getUserLoginInfo);
        assertEquals("ada2", login.getLogin_name());
        assertEquals("A.", login.getAlias());
        ok(connector::createLoginTicket);
        ok(cb -> connector.createGlobalSession("ada2", "pw2", cb));

        ok(connector::deleteUser);
        // Once deleted, the account is unknown to the server.
        assertEquals(404, failure(connector::getUserAccountState).getStatus());
    }

    @Test
    public void readsAndWritesMasterDataPropertiesAndOptIns() throws Exception {
        register("ada", "pw1");
        // Master data is written once as a batch and once as a single value, and both end up in
        // one map keyed by field name.
        ok(cb -> connector.updateUserMasterdata(new UserMasterEntity.Data[] { UserMasterEntity.Data.FIRST_NAME.initValue("Ada") }, cb));
        ok(cb -> connector.updateUserMasterdataValue(UserMasterEntity.Data.LAST_NAME.initValue("King"), cb));
        assertEquals(Map.of("first_name", "Ada", "last_name", "King"),
                ((C1ConnectorGetUserMasterDataResponse) ok(connector::getUserMasterdata)).getMasterdata());
        ok(cb -> connector.deleteUserMasterdataValue(UserMasterEntity.Data.FIRST_NAME, cb));
        // A deleted field reads as 404, not as an empty value.
        assertEquals(404, failure(cb -> connector.getUserMasterdataValue(UserMasterEntity.Data.FIRST_NAME, cb)).getStatus());

        ok(cb -> connector.addUserProperty("theme", "dark", cb));
        ok(cb -> connector.addMultipleUserProperties(new MultipleUserPropertiesParameterInfo().add("a", "1").add("b", "2"), cb));
        ok(cb -> connector.deleteUserProperty("a", cb));
        // Only theme and b are left, since a was deleted.
        assertEquals(2, ((C1UserPropertyResponse[]) ok(connector::getAllUserProperties)).length);
        assertEquals("2", ((C1UserPropertyResponse) ok(cb -> connector.getUserProperty("b", cb))).getValue());
        // Properties on the tracking id need a registered device first.
        ok(cb -> connector.registerDeviceForService("epaper", cb));
        ok(cb -> connector.addUserPropertyToTrackingId("font", "large", cb));
        assertEquals("large", ((C1UserPropertyResponse) ok(cb -> connector.getUserPropertyForTrackingId("font", cb))).getValue());

        // Unlike the other calls, setUserOptIns takes the callback first; the opt-in is then read
        // back, filtered by deliverer.
        ok(cb -> connector.setUserOptIns(cb, new OptInEntity.Modify[] { OptInEntity.Modify.DELIVERER.initValue("news"), OptInEntity.Modify.OPT_IN.initValue("true") }));
        C1ConnectorGetOptInResponse[] optIns = ok(cb -> connector.getUserOptIns(new OptInEntity.Retrieve[] { OptInEntity.Retrieve.DELIVERER.initValue("news") }, cb));
        assertEquals("true", optIns[0].getOpt_in());

        ok(cb -> connector.migrateJsonData("m1", "{\"a\":1}", cb));
        assertEquals("{\"a\":1}", server.getMigration("m1"));
    }

    @Test
    public void syncsBookmarksReadingHistoryAndRecommendations() throws Exception {
        ok(cb -> connector.registerDeviceForService("epaper", cb));
        register("ada", "pw1");
        // Creating, checking, listing and deleting a bookmark all address the same document and
        // bookmark ids.
        ok(cb -> connector.createUserBookmark("doc1", "p3", cb));
        assertTrue(((C1IsBookmarkedResponse) ok(cb -> connector.getUserIsBookmarked("doc1", "p3", cb))).isBookmarked());
        assertEquals("p3", ((C1GetBookmarksResponse[]) ok(cb -> connector.getUserBookmarks("doc1", cb)))[0].getBookmark_id());
        ok(cb -> connector.deleteUserBookmark("doc1", "p3", cb));
        assertFalse(((C1IsBookmarkedResponse) ok(cb -> connector.getUserIsBookmarked("doc1", "p3", cb))).isBookmarked());

        ok(cb -> connector.trackEvent(server.baseUrl() + "events", read("doc1"), cb));
        ok(cb -> connector.trackEvent(server.baseUrl() + "events", read("doc2"), cb));
        C1GetUserReadDocumentsResponse[] history = ok(connector::getUserReadDocuments);
        assertEquals("doc2", history[1].getDocument_id());
        // The recommendations for doc1 contain only the other document that was read.
        C1ConnectorGetRecommendationResponse recommended = ok(cb -> connector.getContentRecommendations("doc1", "epaper", WebService.IdType.USER_ID, cb));
        assertArrayEquals(new String[] { "doc2" }, recommended.getDocument_ids());
    }

    @Test
    public void checksEntitlementsUserGroupsAndContractors() throws Exception {
        ok(cb -> connector.registerDeviceForService("epaper", cb));
        // A purchase registered before any login belongs to the device's tracking id.
        ok(cb -> connector.registerPurchase("abo_month", "order1", "token1", "9.99", cb));
        assertEquals("abo_month", entitlements(ok(connector::getEntitlementsForTrackingId))[0].getEntitlement_id());

        // Bob is registered first only to get a second user id; ada's registration then makes her
        // the current user, who starts with no entitlements.
        String bob = ((C1ConnectorRegisterUserResponse) register("bob", "pw")).getUser_id();
        register("ada", "pw1");
        assertEquals(0, entitlements(ok(connector::getEntitlementsForUser)).length);
        // Assigning the order moves its entitlement to the logged-in user.
        ok(cb -> connector.assignPurchasesToUser(null, "order1", cb));
        assertEquals("abo_month", entitlements(ok(connector::getEntitlementsForUser))[0].getEntitlement_id());
        // Filtering for expired entitlements returns none.
        assertEquals(0, entitlements(ok(cb -> connector.getEntitlementsForUser(null, null, new String[] { "expired" }, cb))).length);
        C1ConnectorMatchingUserGroupsResponse groups = ok(cb -> connector.getMatchingUserGroups("store", connector.getUserId(),
                WebService.IdType.USER_ID, WebService.ActionType.OFFER, "epaper", cb));
        // The user now matches the registered group and the group named after the purchased
        // product.
        assertArrayEquals(new String[] { "registered", "abo_month" }, groups.getUser_groups());

        // Bob is added as a contractor, listed, and then removed again.
        ok(cb -> connector.updateContractor(bob, cb));
        assertArrayEquals(new String[] { bob }, ((C1ConnectorGetContractorsResponse) ok(connector::getContractors)).getContractors());
        ok(cb -> connector.deleteContractor(bob, cb));
        assertEquals(0, ((C1ConnectorGetContractorsResponse) ok(connector::getContractors)).getContractors().length);
    }

    @Test
    public void opensStoreSubscriptionPages() {
        // Opens the store's subscription page as an ACTION_VIEW intent whose data names the app id
        // and the product.
        connector.openSubscriptionDetails("abo_month");
        Intent details = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertTrue(details.getDataString().contains("app") && details.getDataString().contains("abo_month"));
        connector.openSubscriptionOverview();
        // The overview link comes unchanged from the string resource.
        assertEquals(context.getString(R.string.subscription_overview_url), shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void queuesUsageEventsUntilTheFlushLimit() throws Exception {
        // With a limit of two, the first event only joins the batch, and the second sends both in
        // one flush.
        settings.setTrackingFlushLimit(2);
        ok(cb -> connector.registerDeviceForService("epaper", cb));
        Result flushed = new Result();
        connector.enqueueTrackingEvent(server.baseUrl() + "events", read("doc1"), flushed);
        assertEquals(1, connector.getTrackEventBatch());
        connector.enqueueTrackingEvent(server.baseUrl() + "events", read("doc2"), flushed);
        // The flush answers through the callback of the enqueue that triggered it, reporting both
        // events as accepted, and the batch is empty again.
        assertTrue(flushed.done.await(10, TimeUnit.SECONDS));
        assertEquals(2, ((C1ConnectorFlushEventsResponse) flushed.body).getAccepted());
        assertEquals(0, connector.getTrackEventBatch());
    }

    /**
     * The short registration with login and password returns the raw response, so callers can cast
     * it as they need.
     */
    private Object register(String login, String password) throws Exception {
        return ok(cb -> connector.registerUser(login, password, cb));
    }

    /**
     * Builds a two-field read event for one document, used by both the tracking test and the flush
     * test.
     */
    private static TrackEntity.Event[] read(String documentId) {
        return new TrackEntity.Event[] { TrackEntity.Event.EVENT.initValue("read"), TrackEntity.Event.DOCUMENT_ID.initValue(documentId) };
    }

    private static Entitlement[] entitlements(Object response) {
        return ((C1ConnectorGetEntitlementsResponse) response).getEntitlements();
    }

    /**
     * Lets each test pass the connector call as a lambda or method reference that only needs the
     * callback filled in.
     */
    private interface Call {
        @SuppressWarnings("rawtypes")
        void run(WebServiceCallback callback) throws Exception;
    }

    /**
     * Runs the call, waits up to ten seconds, and returns the success body cast to the type the
     * caller expects. A failure or cancellation becomes an AssertionError wrapping the exception,
     * and a timeout fails the assert.
     */
    @SuppressWarnings("unchecked")
    private static <T> T ok(Call call) throws Exception {
        Result result = new Result();
        call.run(result);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        if (result.error != null) {
            throw new AssertionError(result.error);
        }
        return (T) result.body;
    }

    /**
     * Runs the call and returns the reported exception; if the call succeeded, the result is null,
     * so callers then fail on getStatus.
     */
    private static WebServiceException failure(Call call) throws Exception {
        Result result = new Result();
        call.run(result);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return (WebServiceException) result.error;
    }

    /**
     * Callback for a single call: the latch opens on success, failure or cancel, and awaiting it
     * makes the fields written on the callback thread visible to the test thread. A cancel is
     * reported as a CancellationException.
     */
    @SuppressWarnings("rawtypes")
    private static class Result implements WebServiceCallback {
        final CountDownLatch done = new CountDownLatch(1);
        Object body;
        Exception error;

        @Override
        public void onSuccess(ApiResponseStatus status, Object body) {
            this.body = body;
            done.countDown();
        }

        @Override
        public void onFailure(Exception e) {
            error = e;
            done.countDown();
        }

        @Override
        public void onCancel() {
            onFailure(new CancellationException());
        }
    }
}
