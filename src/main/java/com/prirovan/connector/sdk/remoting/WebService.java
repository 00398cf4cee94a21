/*
 * Builds and enqueues every HTTP request of the SDK against two base URLs from the settings, one
 * for sign-in and sessions and one for everything else. Each public method assembles its URL with
 * api or cip plus query, and its body with fields or a parameter object. It passes both, with a
 * target type and an optional Store step, to send, which serialises the body and hands the request
 * to enqueue. enqueue logs the request, runs it on one OkHttp client whose interceptors hold this
 * service, parses the answer, runs the Store step and then calls back. A single instance lives in
 * a static field that each init replaces.
 */
package com.prirovan.connector.sdk.remoting;

import android.content.Context;
import android.text.TextUtils;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.EntitlementParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUserLoginNameResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The SDK's calls to the C1 API. Bodies are JSON with snake_case keys, parsed with Moshi. A 2xx
 * answer reaches onSuccess with its status and parsed body (null for Void or an empty body); any
 * other status reaches onFailure as a WebServiceException whose cause holds the parsed error body
 * {"status": ..., "errors": [{"code": ..., "message": ...}]}. Callbacks may be null and run on
 * OkHttp's threads. What the user model must hold after a call is stored before the callback runs.
 *
 * <pre>
 * Paths, relative to cipBaseUrl (CIP) for sign-in and sessions, else to apiBaseUrl:
 * CIP POST   login-tickets                                       -> login_ticket (stored)
 * CIP POST   sessions            {login_ticket, login, password, tracking_id, origin, ip, remember_me}
 *                                                                 -> session {id, user {id}} (stored)
 * CIP GET    sessions/{session_id}                              -> session
 * CIP DELETE sessions/{session_id}
 * CIP POST   sessions/{session_id}/service-tickets {service_id, tracking_id, origin, ip}
 *                                                                 -> service_ticket (stored)
 * CIP POST   service-sessions    {service_id, service_ticket, tracking_id, origin, ip}
 *                                                                 -> session (stored as service session)
 * CIP GET    service-sessions/{service_session_id}?service_ticket= -> session
 * CIP DELETE service-sessions/{service_session_id}?service_ticket=
 * CIP POST   sso/sessions        {store_id, service_id, tracking_id, origin, ip} -> session_id, user_id (stored)
 * CIP POST   sso/service-sessions {product_id, order_id, service_ticket, session_id, tracking_id, origin, ip}
 *                                                                 -> session_id (stored as service session)
 * CIP GET    sso/service-sessions/{service_id}?auth_code=&amp;flag=
 * CIP DELETE sso/service-sessions/{service_id}?auth_code=
 * CIP DELETE sso/sessions/{user_id}
 *     POST   devices             {device_id, tracking_id, service_id, ...} -> tracking_id (stored)
 *     PUT    devices/{device_id} (same)                        -> tracking_id (stored)
 *     POST   tracking-ids                                      -> tracking_id (not stored)
 *     POST   users               {salutation, login, alias, password, tracking_id, ip, locale,
 *                                 timezone_offset, vendor_extensions, with_optin} -> user_id (stored)
 *     DELETE users/{user_id}
 *     GET    users/{user_id}/state[?service_id=]                -> state
 *     PUT    users/{user_id}/state {state, locale}              -> state
 *     GET    users/{user_id}/masterdata[/{key}]                 -> masterdata {key: value}
 *     PUT    users/{user_id}/masterdata {key: value}
 *     DELETE users/{user_id}/masterdata/{key}
 *     GET    users/{user_id}/optins[?deliverer=]                -> [{deliverer, opt_in}]
 *     PUT    users/{user_id}/optins [{deliverer, opt_in}]
 *     GET    users/{user_id}/info/{key}                         -> key, value
 *     GET    users/{user_id}/login                              -> login_name, alias
 *     PUT    users/{user_id}/login/name {login_name} | login/password {old_password, new_password}
 *            | login/alias {alias}
 *     GET    users/{user_id}/contractors                        -> contractors
 *     PUT    users/{user_id}/contractors/{contractor_id}
 *     DELETE users/{user_id}/contractors[/{contractor_id}]
 *     GET    users/{user_id}/stores/{store_id}/properties[/{key}] -> [{key, value}] | key, value
 *     POST   users/{user_id}/stores/{store_id}/properties {key, value} -> key, value
 *     POST   users/{user_id}/stores/{store_id}/properties/batch {properties: [{key, value}]}
 *                                                                 -> [{key, value}]
 *     DELETE users/{user_id}/stores/{store_id}/properties/{key}
 *     GET    tracking-ids/{tracking_id}/stores/{store_id}/properties/{key} -> key, value
 *     POST   tracking-ids/{tracking_id}/stores/{store_id}/properties {key, value}
 *     GET    users/{user_id}/stores/{store_id}/documents/{document_id}/bookmarks -> [{bookmark_id, document_id}]
 *     GET    users/{user_id}/stores/{store_id}/documents/{document_id}/bookmarks/{bookmark_id} -> bookmarked
 *     PUT | DELETE (the same bookmark)
 *     GET    users/{user_id}/stores/{store_id}/read-documents  -> [{document_id}]
 *     GET    users/{user_id}/entitlements | tracking-ids/{tracking_id}/entitlements
 *            ?store_id=&amp;start_time=&amp;end_time=&amp;states=&amp;states=     -> entitlements [{entitlement_id}]
 *     POST   purchases           {user_id, tracking_id, store_id, app_id, product_in_app_id, order_id,
 *                                 token, price, currency}         -> purchase_id
 *     POST   users/{user_id}/purchases {store_id, app_id, product_in_app_id, order_ids} -> purchase_id
 *     GET    stores/{store_id}/apps/{app_id}/in-app-offers      -> offers [{identifier}]
 *     GET    offers/{offer_id}                                  -> [{offer_id}]
 *     GET    documents/{document_id}/recommendations?service_id=&amp;id_type= -> document_ids
 *     GET    user-groups?store_id=&amp;user_id=&amp;id_type=&amp;action_type=&amp;service_id=&amp;service_ticket=&amp;tracking_id=
 *                                                                 -> user_groups
 *     POST   migrations/{migration_id} (the given JSON)
 *     POST   {the tracking URL given}?tracking_id= [events]      -> accepted
 * </pre>
 */
public class WebService {

    /**
     * What an id passed with a request stands for.
     */
    public enum IdType {
        /**
         * name() sends these as user_id and tracking_id.
         */
        USER_ID,
        TRACKING_ID
    }

    /**
     * The kind of action a user group is matched for.
     */
    public enum ActionType {
        /**
         * Sent as action_type=offer.
         */
        OFFER
    }

    /**
     * Every request body goes out as UTF-8 JSON under this type, including the raw strings posted
     * for migrations and tracking.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Not volatile, and overwritten by every init; earlier instances keep their own client and go
     * on working for whoever still holds them.
     */
    private static WebService instance;

    /**
     * Package-visible rather than private; the settings supply the base URLs and the API output
     * switch that logging checks.
     */
    final C1ConnectorSettings settings;
    final ModelContext modelContext;
    final C1ConnectorTimeProvider timeProvider;
    /**
     * One client for all calls, so every request shares its connection pool and both interceptors.
     */
    private final OkHttpClient client;
    /**
     * Built without extra adapters. Requests go through the Object adapter, which writes maps,
     * arrays and plain objects by their runtime type; answers are read by reflection into the
     * given class, so the snake_case field names of the response classes must match the JSON keys.
     */
    private final Moshi moshi = new Moshi.Builder().build();

    private WebService(C1ConnectorSettings settings, ModelContext modelContext, C1ConnectorTimeProvider timeProvider) {
        this.settings = settings;
        this.modelContext = modelContext;
        this.timeProvider = timeProvider;
        // The three fields above are assigned first because each interceptor receives this service
        // while it is still being built; OkHttp runs application interceptors in the order they
        // were added, so the JWT interceptor sees a request before the network security one.
        this.client = new OkHttpClient.Builder()
                .addInterceptor(new JwtHeaderInterceptor(this))
                .addInterceptor(new NetworkSecurityInterceptor(this))
                .build();
    }

    public static WebService init(Context context, C1ConnectorSettings settings, ModelContext modelContext, C1ConnectorTimeProvider timeProvider) {
        instance = new WebService(settings, modelContext, timeProvider);
        return instance;
    }

    /**
     * The service made by the last init, or null before it.
     */
    public static WebService getInstance() {
        return instance;
    }

    /**
     * Stores what an answer brings into the user model before the caller's callback runs.
     */
    private interface Store {
        /**
         * Runs only for a 2xx answer, on the OkHttp thread, right before onSuccess; failed answers
         * skip it, so the user model keeps its old values.
         */
        void store(ApiResponseStatus status, Object body);
    }

    /**
     * Looked up per call, so writes go to whichever user model the context holds when the answer
     * arrives.
     */
    private UserModel user() {
        return modelContext.getUserModel();
    }

    // ----- devices and tracking ids

    public void registerDeviceForService(DeviceParameterInfo device, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        // A new TrackingIdCallback's onSuccess serves as the Store step because its (status, body)
        // shape fits; the caller's own callback still runs after it.
        send("POST", api("devices"), device, C1ConnectorTrackingIdResponse.class, new TrackingIdCallback(this)::onSuccess, callback);
    }

    public void updateDeviceForService(DeviceParameterInfo device, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        // Same body as registration, with the device id also as the last path segment.
        send("PUT", api("devices", device.getDevice_id()), device, C1ConnectorTrackingIdResponse.class, new TrackingIdCallback(this)::onSuccess, callback);
    }

    public void generateTrackingId(WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        // The empty map is sent as {} because OkHttp rejects a POST without a body; the new id
        // goes only to the callback and is never written to the user model.
        send("POST", api("tracking-ids"), fields(), C1ConnectorTrackingIdResponse.class, null, callback);
    }

    // ----- login and sessions

    public void createLoginTicket(WebServiceCallback<C1ConnectorGetLoginTicketResponse> callback) {
        // The ticket is in the user model before the callback runs, ready for the session call
        // that takes it.
        send("POST", cip("login-tickets"), fields(), C1ConnectorGetLoginTicketResponse.class,
                (status, body) -> user().setLoginTicket(((C1ConnectorGetLoginTicketResponse) body).getLogin_ticket()), callback);
    }

    public void createGlobalSession(String loginTicket, String login, String password, String trackingId, String origin, String ip,
                                    Boolean rememberMe, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        // Null arguments stay in the map, but Moshi by default leaves null values out of the
        // written JSON, so an absent ip or remember_me is simply missing from the body; the
        // LinkedHashMap keeps the pairs in the order given.
        send("POST", cip("sessions"), fields("login_ticket", loginTicket, "login", login, "password", password,
                "tracking_id", trackingId, "origin", origin, "ip", ip, "remember_me", rememberMe),
                C1ConnectorSessionResponse.class, (status, body) -> {
                    // The session id and the user id are both taken from the nested session object
                    // and written before the callback.
                    C1ConnectorSessionResponse.Session session = ((C1ConnectorSessionResponse) body).getSession();
                    user().setSessionId(session.getId());
                    user().setUserId(session.getUser().getId());
                }, callback);
    }

    public void validateGlobalSession(String sessionId, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        // A pure check: nothing is stored, and the answer only reaches the callback.
        send("GET", cip("sessions", sessionId), null, C1ConnectorSessionResponse.class, null, callback);
    }

    public void terminateGlobalSession(String sessionId, WebServiceCallback<Void> callback) {
        // Void type: the answer is never parsed and onSuccess receives null.
        send("DELETE", cip("sessions", sessionId), null, Void.class, null, callback);
    }

    public void createServiceTicket(String sessionId, String serviceId, String trackingId, String origin, String ip,
                                    WebServiceCallback<C1ConnectorGetServiceTicketResponse> callback) {
        // The session id goes in the path and the rest in the body; the returned ticket is stored
        // for createServiceSession.
        send("POST", cip("sessions", sessionId, "service-tickets"), fields("service_id", serviceId, "tracking_id", trackingId,
                "origin", origin, "ip", ip), C1ConnectorGetServiceTicketResponse.class,
                (status, body) -> user().setServiceTicket(((C1ConnectorGetServiceTicketResponse) body).getService_ticket()), callback);
    }

    public void createServiceSession(String serviceId, String serviceTicket, String trackingId, String origin, String ip,
                                     WebServiceCallback<C1ConnectorSessionResponse> callback) {
        send("POST", cip("service-sessions"), fields("service_id", serviceId, "service_ticket", serviceTicket,
                "tracking_id", trackingId, "origin", origin, "ip", ip), C1ConnectorSessionResponse.class, (status, body) -> {
                    // The service session id comes from the answer, while the service id is the
                    // argument captured by the lambda.
                    user().setSessionServiceId(((C1ConnectorSessionResponse) body).getSession().getId());
                    user().setServiceId(serviceId);
                }, callback);
    }

    public void validateServiceSession(String serviceTicket, String sessionServiceId, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        // query drops an empty ticket, so a serviceTicket of "" or null requests
        // service-sessions/{id} with no query string.
        send("GET", query(cip("service-sessions", sessionServiceId), "service_ticket", serviceTicket), null,
                C1ConnectorSessionResponse.class, null, callback);
    }

    public void terminateServiceSession(String serviceTicket, String sessionServiceId, WebServiceCallback<Void> callback) {
        send("DELETE", query(cip("service-sessions", sessionServiceId), "service_ticket", serviceTicket), null, Void.class, null, callback);
    }

    // ----- single sign-on

    public void createGlobalSSOSession(String storeId, String serviceId, String trackingId, String origin, String ip,
                                       WebServiceCallback<C1ConnectorSSOSessionResponse> callback) {
        send("POST", cip("sso", "sessions"), fields("store_id", storeId, "service_id", serviceId, "tracking_id", trackingId,
                "origin", origin, "ip", ip), C1ConnectorSSOSessionResponse.class, (status, body) -> {
                    // The SSO answer is flat, unlike the nested session of createGlobalSession,
                    // but the same two model fields are written.
                    user().setSessionId(((C1ConnectorSSOSessionResponse) body).getSession_id());
                    user().setUserId(((C1ConnectorSSOSessionResponse) body).getUser_id());
                }, callback);
    }

    public void createServiceSSOSession(String productId, String orderId, String serviceTicket, String sessionId, String trackingId,
                                        String origin, String ip, WebServiceCallback<C1ConnectorSSOSessionResponse> callback) {
        // Only the service session id is stored; the user id and session id in the model stay as
        // they were.
        send("POST", cip("sso", "service-sessions"), fields("product_id", productId, "order_id", orderId, "service_ticket", serviceTicket,
                "session_id", sessionId, "tracking_id", trackingId, "origin", origin, "ip", ip), C1ConnectorSSOSessionResponse.class,
                (status, body) -> user().setSessionServiceId(((C1ConnectorSSOSessionResponse) body).getSession_id()), callback);
    }

    public void validateServiceSSOSession(String serviceId, String authCode, boolean flag, WebServiceCallback<Void> callback) {
        // flag is always sent, as "true" or "false", while an empty authCode is left out.
        send("GET", query(cip("sso", "service-sessions", serviceId), "auth_code", authCode, "flag", String.valueOf(flag)), null,
                Void.class, null, callback);
    }

    public void terminateServiceSSOSession(String serviceId, String authCode, WebServiceCallback<Void> callback) {
        send("DELETE", query(cip("sso", "service-sessions", serviceId), "auth_code", authCode), null, Void.class, null, callback);
    }

    public void terminateGlobalSSOSession(String userId, WebServiceCallback<Void> callback) {
        // The path carries the user id here rather than a session id.
        send("DELETE", cip("sso", "sessions", userId), null, Void.class, null, callback);
    }

    // ----- user account

    public void registerUser(String salutation, String login, String alias, String password, String trackingId, String ip, String locale,
                             Long timezoneOffset, String vendorExtensions, Boolean withOptin,
                             WebServiceCallback<C1ConnectorRegisterUserResponse> callback) {
        // The new user id is stored before the callback; timezone_offset goes out as a JSON number
        // and the Boolean as true or false.
        send("POST", api("users"), fields("salutation", salutation, "login", login, "alias", alias, "password", password,
                "tracking_id", trackingId, "ip", ip, "locale", locale, "timezone_offset", timezoneOffset,
                "vendor_extensions", vendorExtensions, "with_optin", withOptin), C1ConnectorRegisterUserResponse.class,
                (status, body) -> user().setUserId(((C1ConnectorRegisterUserResponse) body).getUser_id()), callback);
    }

    public void deleteUser(String userId, WebServiceCallback<Void> callback) {
        send("DELETE", api("users", userId), null, Void.class, null, callback);
    }

    public void getUserAccountState(String userId, WebServiceCallback<C1ConnectorGetUserStateResponse> callback) {
        // A null service id is dropped by query, giving users/{id}/state with no query string.
        getUserAccountState(userId, null, callback);
    }

    public void getUserAccountState(String userId, String serviceId, WebServiceCallback<C1ConnectorGetUserStateResponse> callback) {
        send("GET", query(api("users", userId, "state"), "service_id", serviceId), null, C1ConnectorGetUserStateResponse.class, null, callback);
    }

    public void updateUserAccountState(String userId, ManagerEntity.UserState state, String locale,
                                       WebServiceCallback<C1ConnectorUpdateUserAccountStateResponse> callback) {
        // The state's fixed value, such as "activate", is sent rather than the enum constant; a
        // null state throws before any request is made.
        send("PUT", api("users", userId, "state"), fields("state", state.getValue(), "locale", locale),
                C1ConnectorUpdateUserAccountStateResponse.class, null, callback);
    }

    public void getUserInfo(String userId, String key, WebServiceCallback<C1ConnectorGetUserInfoResponse> callback) {
        send("GET", api("users", userId, "info", key), null, C1ConnectorGetUserInfoResponse.class, null, callback);
    }

    public void getUserLoginInfo(String userId, WebServiceCallback<C1ConnectorUserLoginNameResponse> callback) {
        send("GET", api("users", userId, "login"), null, C1ConnectorUserLoginNameResponse.class, null, callback);
    }

    public void updateUserLoginName(String userId, String loginName, WebServiceCallback<Void> callback) {
        send("PUT", api("users", userId, "login", "name"), fields("login_name", loginName), Void.class, null, callback);
    }

    public void updateUserLoginPassword(String userId, String oldPassword, String newPassword, WebServiceCallback<Void> callback) {
        send("PUT", api("users", userId, "login", "password"), fields("old_password", oldPassword, "new_password", newPassword),
                Void.class, null, callback);
    }

    public void updateUserLoginAlias(String userId, String alias, WebServiceCallback<Void> callback) {
        send("PUT", api("users", userId, "login", "alias"), fields("alias", alias), Void.class, null, callback);
    }

    // ----- master data, opt-ins, properties

    public void getUserMasterdata(String userId, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback) {
        send("GET", api("users", userId, "masterdata"), null, C1ConnectorGetUserMasterDataResponse.class, null, callback);
    }

    public void getUserMasterdataValue(String userId, UserMasterEntity.Data data, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback) {
        send("GET", api("users", userId, "masterdata", data.getKey()), null, C1ConnectorGetUserMasterDataResponse.class, null, callback);
    }

    public void updateUserMasterData(String userId, UserMasterEntity.Data[] data, WebServiceCallback<Void> callback) {
        // Builds {key: value} from each entry's key and the part after the first '=' of its
        // string: FIRST_NAME.initValue("Ada") and LAST_NAME.initValue("a=b") give
        // {"first_name":"Ada","last_name":"a=b"}. Every entry must have been initialised, a
        // repeated key keeps its last value, and an empty array sends {}.
        Map<String, Object> values = fields();
        for (UserMasterEntity.Data item : data) {
            values.put(item.getKey(), ManagerEntity.keyAndValue(item.getValue())[1]);
        }
        send("PUT", api("users", userId, "masterdata"), values, Void.class, null, callback);
    }

    public void deleteUserMasterdataValue(String userId, UserMasterEntity.Data data, WebServiceCallback<Void> callback) {
        send("DELETE", api("users", userId, "masterdata", data.getKey()), null, Void.class, null, callback);
    }

    public void getUserOptIns(String userId, OptInEntity.Retrieve[] deliverers, WebServiceCallback<C1ConnectorGetOptInResponse[]> callback) {
        HttpUrl.Builder url = api("users", userId, "optins");
        for (OptInEntity.Retrieve deliverer : deliverers) {
            // Unlike query, this adds the pair even when the deliverer is empty and repeats the
            // name, so two deliverers give ?deliverer=a&deliverer=b and none give the bare path.
            String[] keyValue = ManagerEntity.keyAndValue(deliverer.getValue());
            url.addQueryParameter(keyValue[0], keyValue[1]);
        }
        send("GET", url, null, C1ConnectorGetOptInResponse[].class, null, callback);
    }

    public void setUserOptIns(String userId, WebServiceCallback<Void> callback, ModifyUserOptinParameterInfo[] optins) {
        // The array is written as a JSON array of objects, one per opt-in.
        send("PUT", api("users", userId, "optins"), optins, Void.class, null, callback);
    }

    public void getUserProperty(String userId, String storeId, String key, WebServiceCallback<C1UserPropertyResponse> callback) {
        send("GET", api("users", userId, "stores", storeId, "properties", key), null, C1UserPropertyResponse.class, null, callback);
    }

    public void addUserProperty(String userId, String storeId, UserPropertyParameterInfo property, WebServiceCallback<C1UserPropertyResponse> callback) {
        send("POST", api("users", userId, "stores", storeId, "properties"), property, C1UserPropertyResponse.class, null, callback);
    }

    public void addMultipleUserProperties(String userId, String storeId, MultipleUserPropertiesParameterInfo properties,
                                          WebServiceCallback<C1UserPropertyResponse[]> callback) {
        // The batch path takes the properties wrapper and answers with an array of key and value
        // entries.
        send("POST", api("users", userId, "stores", storeId, "properties", "batch"), properties, C1UserPropertyResponse[].class, null, callback);
    }

    public void deleteUserProperty(String userId, String storeId, String key, WebServiceCallback<Void> callback) {
        send("DELETE", api("users", userId, "stores", storeId, "properties", key), null, Void.class, null, callback);
    }

    public void getAllUserProperties(String userId, String storeId, WebServiceCallback<C1UserPropertyResponse[]> callback) {
        send("GET", api("users", userId, "stores", storeId, "properties"), null, C1UserPropertyResponse[].class, null, callback);
    }

    public void getUserPropertyForTrackingId(String trackingId, String storeId, String key, WebServiceCallback<C1UserPropertyResponse> callback) {
        // Same property paths, keyed by tracking id instead of user id.
        send("GET", api("tracking-ids", trackingId, "stores", storeId, "properties", key), null, C1UserPropertyResponse.class, null, callback);
    }

    public void addUserPropertyToTrackingId(String trackingId, String storeId, UserPropertyParameterInfo property, WebServiceCallback<Void> callback) {
        send("POST", api("tracking-ids", trackingId, "stores", storeId, "properties"), property, Void.class, null, callback);
    }

    public void postMigrationJsonData(String migrationId, String json, WebServiceCallback<Void> callback) {
        // Goes straight to enqueue because send would serialise the string again and wrap it in
        // quotes; here the caller's JSON is posted exactly as given.
        enqueue(new Request.Builder().url(api("migrations", migrationId).build()).post(RequestBody.create(JSON, json)).build(),
                Void.class, null, callback);
    }

    // ----- bookmarks, reading history, recommendations

    public void getUserIsBookmarked(String userId, String storeId, String bookmarkId, String documentId, WebServiceCallback<C1IsBookmarkedResponse> callback) {
        // Each call to bookmarks builds a new URL builder, so appending the bookmark id here
        // touches no other request.
        send("GET", bookmarks(userId, storeId, documentId).addPathSegment(bookmarkId), null, C1IsBookmarkedResponse.class, null, callback);
    }

    public void getUserBookmarks(String userId, String storeId, String documentId, WebServiceCallback<C1GetBookmarksResponse[]> callback) {
        send("GET", bookmarks(userId, storeId, documentId), null, C1GetBookmarksResponse[].class, null, callback);
    }

    public void createUserBookmark(String userId, String storeId, String bookmarkId, String documentId, WebServiceCallback<Void> callback) {
        // PUT carries {} as its body; the ids travel only in the path.
        send("PUT", bookmarks(userId, storeId, documentId).addPathSegment(bookmarkId), fields(), Void.class, null, callback);
    }

    public void deleteUserBookmark(String userId, String storeId, String bookmarkId, String documentId, WebServiceCallback<Void> callback) {
        send("DELETE", bookmarks(userId, storeId, documentId).addPathSegment(bookmarkId), null, Void.class, null, callback);
    }

    private HttpUrl.Builder bookmarks(String userId, String storeId, String documentId) {
        // Shared path prefix for the bookmark calls; the document id comes before any bookmark id.
        return api("users", userId, "stores", storeId, "documents", documentId, "bookmarks");
    }

    public void getUserReadDocuments(String userId, String storeId, WebServiceCallback<C1GetUserReadDocumentsResponse[]> callback) {
        send("GET", api("users", userId, "stores", storeId, "read-documents"), null, C1GetUserReadDocumentsResponse[].class, null, callback);
    }

    public void getContentRecommendations(String documentId, String serviceId, IdType idType, WebServiceCallback<C1ConnectorGetRecommendationResponse> callback) {
        // idType goes out lowercased, USER_ID as user_id; a null idType or an empty serviceId is
        // left out.
        send("GET", query(api("documents", documentId, "recommendations"), "service_id", serviceId, "id_type", name(idType)), null,
                C1ConnectorGetRecommendationResponse.class, null, callback);
    }

    // ----- entitlements, purchases, offers, user groups, contractors

    public void getEntitlements(String userId, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        // With no filter the request is the plain entitlements path with no query string.
        getEntitlements(userId, null, callback);
    }

    public void getEntitlements(String userId, EntitlementParameterInfo filter, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        send("GET", filter(api("users", userId, "entitlements"), filter), null, C1ConnectorGetEntitlementsResponse.class, null, callback);
    }

    public void getEntitlementsByTrackingId(String trackingId, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        getEntitlementsByTrackingId(trackingId, null, callback);
    }

    public void getEntitlementsByTrackingId(String trackingId, EntitlementParameterInfo filter, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        send("GET", filter(api("tracking-ids", trackingId, "entitlements"), filter), null, C1ConnectorGetEntitlementsResponse.class, null, callback);
    }

    private HttpUrl.Builder filter(HttpUrl.Builder url, EntitlementParameterInfo filter) {
        if (filter != null) {
            // Start and end time are sent as their toString, whatever type the filter holds; null
            // or empty values are dropped.
            query(url, "store_id", filter.getStoreId(), "start_time", string(filter.getStartTime()), "end_time", string(filter.getEndTime()));
            // Each state becomes its own states parameter: ["a", "b"] gives states=a&states=b, and
            // a null array adds none.
            for (String state : filter.getStates() == null ? new String[0] : filter.getStates()) {
                url.addQueryParameter("states", state);
            }
        }
        return url;
    }

    public void registerPurchase(String userId, String trackingId, String storeId, String appId, String productInAppId, String orderId,
                                 String token, String price, String currency, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // A flat body carrying every id; price stays text, and null values drop out of the JSON.
        send("POST", api("purchases"), fields("user_id", userId, "tracking_id", trackingId, "store_id", storeId, "app_id", appId,
                "product_in_app_id", productInAppId, "order_id", orderId, "token", token, "price", price, "currency", currency),
                C1ConnectorPurchaseResponse.class, null, callback);
    }

    public void assignPurchasesToUser(String userId, String storeId, String appId, String productInAppId, CharSequence orderIds,
                                      WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // The order ids arrive as one CharSequence and go out as its string, so the caller decides
        // how several ids are joined.
        send("POST", api("users", userId, "purchases"), fields("store_id", storeId, "app_id", appId, "product_in_app_id", productInAppId,
                "order_ids", string(orderIds)), C1ConnectorPurchaseResponse.class, null, callback);
    }

    public void getAvailableInAppOffers(String storeId, String appId, WebServiceCallback<C1ConnectorGetInAppOffersResponse> callback) {
        send("GET", api("stores", storeId, "apps", appId, "in-app-offers"), null, C1ConnectorGetInAppOffersResponse.class, null, callback);
    }

    public void getOffers(String offerId, WebServiceCallback<ApiOffer[]> callback) {
        send("GET", api("offers", offerId), null, ApiOffer[].class, null, callback);
    }

    public void getMatchingUserGroups(String storeId, String userId, IdType idType, ActionType actionType, String serviceId,
                                      WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
        // Every filter is an optional query pair, and any null or empty one is left out.
        send("GET", query(api("user-groups"), "store_id", storeId, "user_id", userId, "id_type", name(idType),
                "action_type", name(actionType), "service_id", serviceId), null, C1ConnectorMatchingUserGroupsResponse.class, null, callback);
    }

    public void getMatchingUserGroupActionsForUser(ActionType actionType, String serviceTicket,
                                                   WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
        send("GET", query(api("user-groups"), "action_type", name(actionType), "service_ticket", serviceTicket), null,
                C1ConnectorMatchingUserGroupsResponse.class, null, callback);
    }

    public void getMatchingUserGroupActionsForTrackingId(ActionType actionType, String serviceTicket,
                                                         WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
        // The tracking id is read from the user model at call time; if none is set, the pair is
        // dropped.
        send("GET", query(api("user-groups"), "action_type", name(actionType), "service_ticket", serviceTicket,
                "tracking_id", user().getTrackingId()), null, C1ConnectorMatchingUserGroupsResponse.class, null, callback);
    }

    public void getContractors(String userId, WebServiceCallback<C1ConnectorGetContractorsResponse> callback) {
        send("GET", api("users", userId, "contractors"), null, C1ConnectorGetContractorsResponse.class, null, callback);
    }

    public void updateContractor(String userId, String contractorId, WebServiceCallback<Void> callback) {
        // PUT with {}; the contractor id in the path is the only data sent.
        send("PUT", api("users", userId, "contractors", contractorId), fields(), Void.class, null, callback);
    }

    public void deleteContractor(String userId, String contractorId, WebServiceCallback<Void> callback) {
        send("DELETE", api("users", userId, "contractors", contractorId), null, Void.class, null, callback);
    }

    public void deleteContractors(String userId, WebServiceCallback<Void> callback) {
        // Without a contractor id this targets the whole contractors path, unlike
        // deleteContractor.
        send("DELETE", api("users", userId, "contractors"), null, Void.class, null, callback);
    }

    // ----- tracking

    /**
     * Posts queued tracking events, a JSON array, to the given tracking URL with this device's
     * tracking id.
     */
    public void postTrackingEvents(String url, String eventsJson, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, on the caller's thread
        // and before any callback.
        HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
        // Any query already in the given URL is kept and tracking_id is appended; with no tracking
        // id in the model, nothing is added.
        query(target, "tracking_id", user().getTrackingId());
        // Bypasses send so the events JSON is posted as it is instead of being quoted as a string.
        enqueue(new Request.Builder().url(target.build()).post(RequestBody.create(JSON, eventsJson)).build(),
                C1ConnectorFlushEventsResponse.class, null, callback);
    }

    // ----- transport

    private HttpUrl.Builder api(String... segments) {
        // The base URL is read from the settings on every call rather than once.
        return url(settings.getApiBaseUrl(), segments);
    }

    private HttpUrl.Builder cip(String... segments) {
        return url(settings.getCipBaseUrl(), segments);
    }

    /**
     * The base URL with each segment appended, encoded; a null segment reads "null", so a call made
     * without the id it needs reaches the API and fails there.
     */
    private static HttpUrl.Builder url(String base, String... segments) {
        // An invalid base URL makes HttpUrl.get throw right here, on the caller's thread.
        HttpUrl.Builder url = HttpUrl.get(base).newBuilder();
        for (String segment : segments) {
            // addPathSegment percent-encodes, so an id "a/b" stays one segment, a%2Fb.
            url.addPathSegment(String.valueOf(segment));
        }
        return url;
    }

    /**
     * Adds the name/value pairs whose value is not empty.
     */
    private static HttpUrl.Builder query(HttpUrl.Builder url, String... namesAndValues) {
        // Takes name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException;
        // TextUtils.isEmpty skips both null and "".
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (!TextUtils.isEmpty(namesAndValues[i + 1])) {
                url.addQueryParameter(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return url;
    }

    private static Map<String, Object> fields(Object... namesAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Pairs are read in order and names cast to String; a repeated name keeps its first
            // position but takes its last value. Null values stay in the map and are dropped only
            // when written as JSON.
            fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    private static String string(Object value) {
        // Lets null through so that query drops it instead of sending "null".
        return value == null ? null : value.toString();
    }

    private static String name(Enum<?> value) {
        // USER_ID becomes user_id; null stays null so query drops it.
        return value == null ? null : value.name().toLowerCase();
    }

    /**
     * A JSON request; body null means none (GET and DELETE).
     */
    private void send(String method, HttpUrl.Builder url, Object body, Type type, Store store, WebServiceCallback<?> callback) {
        // The Object adapter picks the serialiser by runtime type, so a fields map becomes a JSON
        // object and a parameter array becomes a JSON array.
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, moshi.adapter(Object.class).toJson(body));
        // OkHttp checks the pairing: GET must have no body and POST or PUT must have one,
        // otherwise method throws on the caller's thread.
        enqueue(new Request.Builder().url(url.build()).method(method, requestBody).build(), type, store, callback);
    }

    @SuppressWarnings("unchecked")
    private void enqueue(final Request request, final Type type, final Store store, final WebServiceCallback callback) {
        // Only method and URL are logged on the way out, and only while API output is enabled.
        if (settings.isApiOutputEnabled()) {
            C1Logger.verbose("[WebService] " + request.method() + " " + request.url());
        }
        // Asynchronous; everything below runs on an OkHttp dispatcher thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Logged regardless of the output switch; parse failures that onResponse routes
                // here are logged the same way.
                C1Logger.error("[WebService] " + request.method() + " " + request.url() + " failed", e);
                if (callback == null) {
                    return;
                }
                // A canceled call reaches onCancel instead of onFailure.
                if (call.isCanceled()) {
                    callback.onCancel();
                } else {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                Object body = null;
                // try-with-resources closes the body, and with it frees the connection, on every
                // path; string() reads the whole body into memory, and a missing body reads as "".
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody == null ? "" : responseBody.string();
                    if (settings.isApiOutputEnabled()) {
                        C1Logger.verbose("[WebService] " + response.code() + " " + text);
                    }
                    // Only a 2xx, non-Void, non-empty answer is parsed: a 204 with no content, or
                    // any Void call, gives body null, and error bodies stay as text.
                    if (response.isSuccessful() && type != Void.class && !text.isEmpty()) {
                        body = moshi.adapter(type).fromJson(text);
                    }
                } catch (IOException | JsonDataException e) {
                    // Malformed JSON, an IOException, and a type mismatch, a JsonDataException
                    // wrapped here, both become failures even on a 2xx, and the Store step is
                    // skipped. This calls the Callback's own onFailure, so the error is logged and
                    // the cancel check applies.
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                    return;
                }
                if (!response.isSuccessful()) {
                    // encodedPath includes any path of the base URL, e.g. "GET /users/42/state:
                    // 404" for a base without a path; the raw body text goes to
                    // C1ConnectorWebServiceException for its error list.
                    String message = request.method() + " " + request.url().encodedPath() + ": " + response.code();
                    if (callback != null) {
                        callback.onFailure(new WebServiceException(response.code(), message,
                                new C1ConnectorWebServiceException(text, message, response.code())));
                    }
                    return;
                }
                // isSuccessful covers 200 to 299, so a 202 still succeeds but arrives as UNKNOWN.
                ApiResponseStatus status = ApiResponseStatus.matchResponseStatus(response.code());
                if (store != null) {
                    // The model is updated before the callback, so callback code can already read
                    // the new values.
                    store.store(status, body);
                }
                if (callback != null) {
                    callback.onSuccess(status, body);
                }
            }
        });
    }
}
