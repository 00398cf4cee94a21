package com.prirovan.connector.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseHandler;
import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.EntitlementParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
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
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.logging.ConsoleLoggingTree;
import com.prirovan.connector.sdk.logging.FileLoggingTree;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.EntitlementEntity;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OfferEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOfferProvider;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.model.product.C1ConnectorRefreshedInAppOffers;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProviderImpl;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.tracking.TrackingController;
import com.prirovan.connector.sdk.util.DeviceDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Entry point of the SDK. It holds the settings, the stored user model and the web service, and
 * forwards each call with the stored user id, tracking id or session ids filled in. Most network
 * methods only dispatch the request, and results arrive through the given callback.
 */
public final class C1Connector {

	public static final String TAG = "Connector";
	
	/**
	 * Name of the build flavor that supports Google sign in.
	 */
	public static final String GOOGLE_SIGN_IN_FLAVOR = "googleSignIn";
    private Context context;

    private C1ConnectorSettings settings;
    private ModelContext modelContext;
    private WebService webService;
	private TrackingController trackingController;
	private C1ConnectorInAppOfferProvider inAppOfferProvider;
	private PurchaseController purchaseController;
	private C1ConnectorGoogleProvider googleProvider;
	private C1ConnectorTimeProvider timeProvider;

    /**
     * The settings receive the context first, before they are handed to every component created
     * below. The time provider and model context must exist before WebService.init, and the
     * tracking controller and offer provider are built on top of that web service.
     */
    public C1Connector(Context context, C1ConnectorSettings connectorSettings){
        this.context = context;
        this.settings = connectorSettings;
        this.settings.setContext(context);
        C1ConnectorSettingsReference.setC1ConnectorSettings(connectorSettings);
        modelContext = new ModelContext(this.context, this.settings);
        timeProvider = new C1ConnectorTimeProviderImpl(context);
        timeProvider.setShouldSyncTime(connectorSettings.isNtpTimeSyncEnabled());
        webService = WebService.init(context, connectorSettings, modelContext, timeProvider);
		trackingController = new TrackingController(this, connectorSettings, modelContext);

		connectorSettings.getC1LogSettings().startSession(context);
		ConsoleLoggingTree consoleLoggingTree = new ConsoleLoggingTree(connectorSettings.getC1LogSettings());
		FileLoggingTree fileLoggingTree = new FileLoggingTree(context, connectorSettings.getC1LogSettings());
		// Timber's forest is global. Any tree already in it that equals a new one is uprooted
		// first, so constructing the connector again does not stack duplicate console and file
		// loggers.
		if(Timber.forest().contains(consoleLoggingTree)){
			Timber.uproot(consoleLoggingTree);
		}
		if(Timber.forest().contains(fileLoggingTree)){
			Timber.uproot(fileLoggingTree);
		}

		Timber.plant(consoleLoggingTree);
		Timber.plant(fileLoggingTree);

		// With billing features disabled, the offer provider stays null. Every method that uses it
		// calls assertBillingClientEnabled first.
		if(!connectorSettings.isDisableBillingClientFeatures()) {
			//billing things
			inAppOfferProvider = new C1ConnectorInAppOfferProvider(context, webService, settings);
		}

		// A device id is created only when none is stored. Later launches keep the stored value,
		// so randomizeDeviceIdOnFirstLaunch only takes effect on the first run or after the
		// storage was deleted.
		if(isNotEmpty(modelContext.getUserModel().getDeviceId())){
			//pass, a device id is already stored
		} else {
			initDeviceId(settings.isRandomizeDeviceIdOnFirstLaunch());
		}

    }

	/**
	 * Guards the billing methods, because their offer provider is never created when
	 * disableBillingClientFeatures is set. Throws IllegalStateException instead of letting the
	 * null provider be used.
	 */
	private void assertBillingClientEnabled() {
		if(settings.isDisableBillingClientFeatures()) {
			throw new IllegalStateException("Method is unavailable when disableBillingClientFeatures Setting is enabled");
		}
	}

	/**
	 * Stores a new device id, either a random UUID or one derived from the device.
	 */
	private void initDeviceId(boolean randomize) {
		// Overwrites any stored id. The random variant yields a fresh UUID on each call; the other
		// is derived from the device by DeviceDataUtil.
		modelContext.getUserModel().setDeviceId(randomize ? UUID.randomUUID().toString() : DeviceDataUtil.generateDeviceId(context));
	}

	/**
	 * Replaces the stored device id with a new random one.
	 */
	public void generateDeviceId() {
		// Always randomizes, regardless of randomizeDeviceIdOnFirstLaunch.
		initDeviceId(true);
	}

	/**
     *
     * @return current limited userModel member data
     */
    public UserModel getUserModel(){
        return modelContext.getUserModel();
    }

    public String getUserId() {
		return  modelContext.getUserModel().getUserId();
    }

    public String getGlobalSessionToken() {
		return  modelContext.getUserModel().getSessionId();
    }

    public String getServiceSessionTicket() {
		return  modelContext.getUserModel().getServiceTicket();
    }

    public String getLoginTicket() {
		return  modelContext.getUserModel().getLoginTicket();
    }

    public String getServiceSessionToken() {
		return  modelContext.getUserModel().getSessionServiceId();
    }

	/**
	 * Null until initializeInAppPurchases has run.
	 */
	public PurchaseController getPurchaseController() {
		return purchaseController;
	}

	public C1ConnectorTimeProvider getTimeProvider() {
		return timeProvider;
	}

	/**
	 * Deletes all data stored by the connector.
	 */
	public void deleteConnectorStorage() {
		modelContext.deleteAll();
	}

	@Deprecated
	public void enableNetworkSecurity(boolean enable) throws PreferencesException {
		enableNetworkSecurityHeader(enable);
	}

	/**
	 * Enables or disables the network security header. Requires an API key and a secret in the settings.
	 *
	 * @throws PreferencesException if the API key or the secret is not valid
	 */
	public void enableNetworkSecurityHeader(boolean enable) throws PreferencesException {
		// Both values are checked before the flag changes, so an invalid key or secret leaves the
		// setting as it was. The check applies to disabling as well as enabling.
		if (!PreferencesException.isValid("API Key", settings.getClientKey())
				|| !PreferencesException.isValid("Secret", settings.getClientSecret())) {
			throw new PreferencesException(PreferencesException.Occasion.SECURITY_API);
		}
		settings.setEnableNetworkSecurityHeader(enable);
	}

	/**
	 * Gets the matching user groups.
	 *
	 * @param storeId the store id
	 * @param userId userId
	 * @param idType the id type
	 * @param actionType the action type
	 * @param serviceId  the serviceId
	 * @param callback  the callback
	 */
	@Deprecated
	public void getMatchingUserGroups(String storeId, String userId, WebService.IdType idType, WebService.ActionType actionType, String serviceId,
									  WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
		C1Logger.verbose("[getMatchingUserGroups] start");
		webService.getMatchingUserGroups(settings.getStoreId(), userId, idType, actionType, serviceId, callback);
	}


	/**
	 * Gets the matching user group actions for the user.
	 *
	 * @param actionType the action type
	 * @param serviceTicket the serviceTicket
	 * @param callback  the callback
	 */
	public void getMatchingUserGroupActionsForUser( WebService.ActionType actionType,
													String serviceTicket,
													WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
		webService.getMatchingUserGroupActionsForUser(actionType, serviceTicket, callback);
	}

	/**
	 * Gets the matching user group actions for the tracking id.
	 *
	 * @param actionType the action type
	 * @param serviceTicket the serviceTicket
	 * @param callback  the callback
	 */
	public void getMatchingUserGroupActionsForTrackingId( WebService.ActionType actionType,
														  String serviceTicket,
														  WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
		webService.getMatchingUserGroupActionsForTrackingId(actionType, serviceTicket, callback);
	}

	/**
	 * Creates a global SSO session.
	 * Internet connection needed
	 *
	 * @param storeId   the store id
	 * @param serviceId the service id
	 * @param callback the callback
	 * @throws PreferencesException  the user preferences exception
	 */
	public void createGlobalSSOSession(String storeId, String serviceId, WebServiceCallback<C1ConnectorSSOSessionResponse> callback) throws PreferencesException {
		C1Logger.verbose("[createGlobalSSOSession] start");
		webService.createGlobalSSOSession(storeId, serviceId, getTrackingId(), settings.getOrigin(), settings.getIp(), callback);
		// The mode becomes EXTERNAL as soon as the request is dispatched, whatever the callback
		// later reports.
		settings.setSessionMode(C1ConnectorSessionMode.EXTERNAL);
	}

	/**
	 * Posts migration data.
	 * Internet connection needed
	 *
	 * @param migrationId the migration id
	 * @param json        the data as JSON string
	 */
	public void migrateJsonData(String migrationId, String json, WebServiceCallback<Void> callback) {
		webService.postMigrationJsonData(migrationId, json, callback);
	}

	public void migrateJsonData(String migrationId, JSONObject json, WebServiceCallback<Void> callback) {
		// json must not be null, since it is serialized with toString before sending.
		webService.postMigrationJsonData(migrationId, json.toString(), callback);
	}


	/**
     * Creates a service SSO session.
     * Internet connection needed
     *
     * @param productId   the productId id
     * @param orderId the orderId id
	 * @param sessionId the session id
     * @param callback the callback
     * @throws PreferencesException  the user preferences exception
     */
    public void createServiceSSOSession(String productId, String orderId, String sessionId, WebServiceCallback<C1ConnectorSSOSessionResponse> callback) throws PreferencesException {
        // Delegates with a null service ticket.
        createServiceSSOSession(productId, orderId, null, sessionId, callback);
    }

	/**
	 * Creates a service SSO session.
	 * Internet connection needed
	 *
	 * @param productId   the productId id
	 * @param orderId the orderId id
	 * @param serviceTicket the serviceTicket
	 * @param sessionId the session id
	 * @param callback the callback
	 * @throws PreferencesException  the user preferences exception
	 */
	public void createServiceSSOSession(String productId, String orderId, String serviceTicket, String sessionId, WebServiceCallback<C1ConnectorSSOSessionResponse> callback) throws PreferencesException {
		C1Logger.verbose("[createServiceSSOSession] start");
		webService.createServiceSSOSession(productId, orderId, serviceTicket, sessionId, getTrackingId(), settings.getOrigin(), settings.getIp(), callback);
		settings.setSessionMode(C1ConnectorSessionMode.EXTERNAL);
	}

    /**
     * Terminates a service SSO session.
     * Internet connection needed
     *
     * @param serviceId   the service id
     * @param authCode the auth code
     * @param callback the callback
     * @throws PreferencesException  the user preferences exception
     */
    public void terminateServiceSSOSession(String serviceId, String authCode, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[terminateServiceSSOSession] start");
		webService.terminateServiceSSOSession(serviceId, authCode, callback);
		settings.setSessionMode(C1ConnectorSessionMode.EXTERNAL);
    }

    /**
     * Validates a service SSO session.
     * Internet connection needed
     *
     * @throws PreferencesException  the user preferences exception
     */
    public void validateServiceSSOSession(String serviceId, String authCode, boolean flag, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[validateServiceSSOSession] start");
		webService.validateServiceSSOSession(serviceId, authCode, flag, callback);
		settings.setSessionMode(C1ConnectorSessionMode.EXTERNAL);
    }

    /**
     * Terminates a global SSO session.
     * Internet connection needed
     *
	 * @param userId   the userId id
     * @param callback the callback
     * @throws PreferencesException  the user preferences exception
     */
    public void terminateGlobalSSOSession(String userId, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[terminateGlobalSSOSession] start");
		webService.terminateGlobalSSOSession(userId, callback);
		settings.setSessionMode(C1ConnectorSessionMode.EXTERNAL);
    }

    /**
     * Creates a session for the given service
     * Internet connection needed
     *
     * @param serviceId   the service id
     * @param callback the callback
     * @throws PreferencesException  the user preferences exception
     */
    public void createServiceSession(String serviceId, WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
		C1Logger.verbose("[createServiceSession] start");
		// Uses the service ticket stored in the user model, not one passed in.
		webService.createServiceSession(serviceId, getUserModel().getServiceTicket(), getTrackingId(), settings.getOrigin(), settings.getIp(), callback);
		// The mode becomes INTERNAL when the request is dispatched, before its outcome is known.
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

    /**
     * Creates a service ticket for the given service and the current global session
     * Internet connection needed
     *
     * @param serviceId   the service id
     * @param callback the callback
     * @throws PreferencesException  the user preferences exception
     */
    public void createServiceTicket(String serviceId, WebServiceCallback<C1ConnectorGetServiceTicketResponse> callback) throws PreferencesException {
		C1Logger.verbose("[createServiceTicket] start");
		// The ticket is requested for the stored global session id, so a global session must
		// already exist.
		webService.createServiceTicket(getUserModel().getSessionId(), serviceId, getTrackingId(), settings.getOrigin(), settings.getIp(), callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

    /**
     * Creates a global session with the given login ticket.
     * Internet connection needed
     *
     * @param userName   the user login name
     * @param password   the login password
     * @param rememberIt whether the login should be remembered
     * @param loginTicket the login ticket
     * @throws PreferencesException  the user preferences exception
     */
    public void createGlobalSession(String userName, String password, Boolean rememberIt, String loginTicket, WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
		C1Logger.verbose("[createGlobalSession] start");
		webService.createGlobalSession(loginTicket, userName, password, getTrackingId(), settings.getOrigin(), settings.getIp(), rememberIt, callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

    /**
     * Creates a global session with the stored login ticket.
     * Internet connection needed
     *
     * @param rememberIt whether the login should be remembered
     * @throws PreferencesException  the user preferences exception
     */
    public void createGlobalSession(String userName, final String password, final Boolean rememberIt, final WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
		// Uses the login ticket currently stored in the user model.
		createGlobalSession(userName, password, rememberIt, getLoginTicket(), callback);
    }

    /**
     * Creates a global session with the stored login ticket, without remembering the login.
     * Internet connection needed
     *
     * @throws PreferencesException  the user preferences exception
     */
    public void createGlobalSession(String userName, String password, WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
    	// The login is not remembered.
    	createGlobalSession(userName, password, Boolean.valueOf(false), callback);
    }

    /**
     * Creates a login ticket.
     * Internet connection needed
     *
     * @throws PreferencesException  the user preferences exception
     */
    public void createLoginTicket(final WebServiceCallback<C1ConnectorGetLoginTicketResponse> callback) throws PreferencesException {
		C1Logger.verbose("[createLoginTicket] start");
		webService.createLoginTicket(callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

    /**
     * Creates a login ticket and then a global session with it.
     * Internet connection needed
     *
     * @throws PreferencesException  the user preferences exception
     */
    public void createCompleteSession(final String userName, final String password, final String serviceId, final boolean rememberIt, final WebServiceCallback<Void> callback) throws PreferencesException {
				C1Logger.verbose("[createCompleteSession] start");
		// The mode is set to INTERNAL before any request; createLoginTicket and
		// createGlobalSession set it again when they dispatch.
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
		createLoginTicket(new WebServiceCallback<C1ConnectorGetLoginTicketResponse>() {
			@Override
			public void onSuccess(ApiResponseStatus status, C1ConnectorGetLoginTicketResponse body) {
				try {
					// The ticket in the response body is not passed on. This overload reads the
					// login ticket from the user model, so the session is created with whatever
					// ticket is stored at that moment.
					createGlobalSession(userName, password, rememberIt, new WebServiceCallback<C1ConnectorSessionResponse>() {
						@Override
						public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse body) {
							try {
								if (callback != null) {
									// The caller receives OK with a null body; the session
									// response itself is not forwarded.
									callback.onSuccess(ApiResponseStatus.OK, null);
								}
							} catch (Exception e) {
								if (callback != null) {
									callback.onFailure(e);
								}
							}
						}

						@Override
						public void onFailure(Exception e) {
							if (callback != null) {
								callback.onFailure(e);
							}
						}

						@Override
						public void onCancel() {
							if (callback != null) {
								callback.onCancel();
							}
						}
					});
				} catch (PreferencesException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Exception e) {
				if (callback != null) {
					callback.onFailure(e);
				}
			}

			@Override
			public void onCancel() {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
    }
    /**
     * Terminates the current global session.
     * Internet connection needed
     *
     * @throws PreferencesException  the user preferences exception
     */
    public void terminateGlobalSession(WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[terminateGlobalSession] start");
		// Ends the session identified by the stored global session id.
		webService.terminateGlobalSession(getUserModel().getSessionId(), callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

    /**
     * Validates the current global session.
     * Internet connection needed
     *
     * @throws PreferencesException  the user preferences exception
     */
    public void validateGlobalSession(WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
		C1Logger.verbose("[validateGlobalSession] start");
		webService.validateGlobalSession(getUserModel().getSessionId(), callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

    /**
     * Validates a service session.
     * Internet connection needed
     *
     * @param serviceTicket the service ticket
     * @throws PreferencesException  the user preferences exception
     */
    public void validateServiceSession(String serviceTicket, WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
		C1Logger.verbose("[validateServiceSession] start");
		// The stored service session id is sent together with the given ticket.
		webService.validateServiceSession(serviceTicket, getUserModel().getSessionServiceId(), callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }


    /**
     * Terminates a user service session.
     * Internet connection needed
     *
     * @param serviceTicket the service ticket
     * @throws PreferencesException  the user preferences exception
     */
    public void terminateServiceSession(String serviceTicket, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[terminateServiceSession] start");
		// The stored service session id is sent together with the given ticket.
		webService.terminateServiceSession(serviceTicket, getUserModel().getSessionServiceId(), callback);
		settings.setSessionMode(C1ConnectorSessionMode.INTERNAL);
    }

	/**
	 * Signs the user out and clears the stored user data except the tracking id.
	 *
	 * @param serviceId the service id used to terminate an external session
	 */
	public void signOut(String serviceId, final WebServiceCallback<Void> callback) {
		// Wraps the caller's callback. Failure and cancel pass straight through, while success
		// first clears the local user state.
		WebServiceCallback<Void> signOutCallback = new WebServiceCallback<Void>() {
			@Override
			public void onCancel() {
				callback.onCancel();
			}

			@Override
			public void onFailure(Exception e) {
				callback.onFailure(e);
			}

			@Override
			public void onSuccess(ApiResponseStatus status, Void body) {
				// The local cleanup runs only after the server call succeeded, or at once for a
				// JWT session. On failure or cancel the stored session data stays in place. The
				// tracking id is kept, so the device keeps its identity after sign-out.
				getUserModel().deleteExceptTrackingId();
				// Besides emptying the token, this resets the session mode to UNDEFINED. The mode
				// is set to UNDEFINED again below, which matters for the paths that had no JWT.
				clearJSONWebToken();
				try {
					// A PreferencesException here is only printed; the remaining cleanup and the
					// success callback still run.
					modelContext.addTrackEntity(null);
				} catch (PreferencesException e) {
					e.printStackTrace();
				}
				getUserModel().delete("service_id");
				getUserModel().delete("google_client_id");
				settings.setSessionMode(C1ConnectorSessionMode.UNDEFINED);
				// The callback is used without a null check on every path, so callers of signOut
				// must pass one.
				callback.onSuccess(ApiResponseStatus.OK, null);
			}
		};
		// Sign-out picks its path from what is stored. A JWT session needs no server call and goes
		// straight to the local cleanup. A global session token is first ended on the server. With
		// neither, the caller gets an IllegalStateException through onFailure.
		if (isNotEmpty(getJSONWebToken())) {
			signOutCallback.onSuccess(ApiResponseStatus.OK, null);
		} else if (isNotEmpty(getGlobalSessionToken())) {
			try {
				// An INTERNAL session is ended with terminateGlobalSession. Any other mode is
				// treated as an SSO session, and the stored global session id is passed as the
				// auth code for the given service.
				if (getSessionMode() == C1ConnectorSessionMode.INTERNAL) {
					terminateGlobalSession(signOutCallback);
				} else {
					terminateServiceSSOSession(serviceId, getUserModel().getSessionId(), signOutCallback);
				}
			} catch (PreferencesException e) {
				e.printStackTrace();
				callback.onFailure(e);
			}
		} else {
			callback.onFailure(new IllegalStateException("User is not signed in!"));
		}
	}

	/**
	 * Gets the user master data.
	 * Needs an Internet Connection with a valid global session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserMasterdata(WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserMasterdata] start");
		webService.getUserMasterdata(getUserModel().getUserId(), callback);
	}

	/**
	 * Gets the value of a user masterdata.
	 * Needs an Internet Connection with a valid global session.
	 *
	 * @param dataKey the data to get
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserMasterdataValue(UserMasterEntity.Data dataKey, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserMasterdataValue] start");
		webService.getUserMasterdataValue(getUserModel().getUserId(), dataKey, callback);
	}

	/**
	 * Updates the user masterdata. Needs an Internet connection with a valid global session.
	 *
	 * @param data the set of data to update
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserMasterdata(UserMasterEntity.Data[] data, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[updateUserMasterdata] start");
		webService.updateUserMasterData(getUserModel().getUserId(), data, callback);
	}

	/**
	 * Updates a user masterdata value. Needs an Internet connection with a valid global session.
	 *
	 * @param data the datum to update
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserMasterdataValue(UserMasterEntity.Data data, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[updateUserMasterdataValue] start");
		updateUserMasterdata(new UserMasterEntity.Data[] { data }, callback);
	}

	/**
	 * Deletes the user masterdata value. Needs an Internet connection with a valid global session.
	 *
	 * @param data the masterdata key to delete
	 * @throws PreferencesException the preferences exception
	 */
	public void deleteUserMasterdataValue(UserMasterEntity.Data data, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[deleteUserMasterdataValue] start");
		webService.deleteUserMasterdataValue(getUserModel().getUserId(), data, callback);
	}

	/**
	 * Get deliverer opt-ins.
	 * Needs an Internet Connection with a valid global session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserOptIns(OptInEntity.Retrieve[] deliverers, WebServiceCallback<C1ConnectorGetOptInResponse[]> callback) throws PreferencesException {
		C1Logger.verbose("[getUserOptIns] start");
		webService.getUserOptIns(getUserModel().getUserId(), deliverers, callback);
	}

	/**
	 * Set deliverer opt-ins. Needs an Internet connection and a user session.
	 *
	 * @param optin the opt-in data to update
	 * @throws PreferencesException the preferences exception
	 */
	public void setUserOptIns(WebServiceCallback<Void> callback, OptInEntity.Modify[]... optin) throws PreferencesException {
		C1Logger.verbose("[setUserOptIns] start");
		// Each vararg array becomes one parameter object. Calling with no arrays sends an empty
		// array.
		ModifyUserOptinParameterInfo[] paramOptin = new ModifyUserOptinParameterInfo[optin.length];
		for (int i = 0; i < optin.length; i++) {
			paramOptin[i] = new ModifyUserOptinParameterInfo(optin[i]);
		}
		webService.setUserOptIns(getUserModel().getUserId(), callback, paramOptin);
	}

	/**
	 * Registers a new user with the given login name and password.
	 * Internet connection needed.
	 */
	public void registerUser(String userName, String userPassword, WebServiceCallback<C1ConnectorRegisterUserResponse> callback) {
		C1Logger.verbose("[registerUser] start");
		// Registers with withOptin TRUE and a zero timezone offset. It calls the web service
		// directly, so unlike the longer overload it does not activate the account afterwards.
		webService.registerUser(null, userName, null, userPassword, getTrackingId(), settings.getIp(), null, 0L, null, Boolean.TRUE, callback);
	}

	/**
	 * Registers a new user and activates the account afterwards if requested.
	 * Internet connection needed.
	 *
	 * @param salutation the salutation
	 * @param userName       the user name
	 * @param alias Alias value for the user
	 * @param userPassword   the user password
	 * @param locale the locale
	 * @throws PreferencesException the preferences exception
	 */
	public void registerUser(String salutation, String userName, String alias, String userPassword, String locale, Long timezoneOffset, String vendorExtensions, Boolean withOptin, WebServiceCallback<C1ConnectorRegisterUserResponse> callback) throws PreferencesException {
		C1Logger.verbose("[registerUser] start");
		webService.registerUser(salutation, userName, alias, userPassword, getTrackingId(), settings.getIp(), locale, timezoneOffset, vendorExtensions, withOptin, new WebServiceCallback<C1ConnectorRegisterUserResponse>() {
			@Override
			public void onSuccess(ApiResponseStatus status, C1ConnectorRegisterUserResponse body) {
				// withOptin is unboxed here, so it must not be null. Activation is dispatched
				// without a callback and its result is not awaited, so the caller's success
				// callback runs right after it is sent.
				if(withOptin) {
					C1Logger.verbose("[activateUserGlobally] start");
					try {
						updateUserAccountState(ManagerEntity.UserState.ACTIVATE, null, null);
					} catch (PreferencesException e) {
						// A PreferencesException from the activation call is only printed;
						// registration still reports success.
						e.printStackTrace();
					}
				}
				callback.onSuccess(status, body);
			}

			@Override
			public void onFailure(Exception e) {
				callback.onFailure(e);
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}
		});
	}

	/**
	 * Gets the value of a user property.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param key usually a key name
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserProperty(String key, WebServiceCallback<C1UserPropertyResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserProperty] start");
		webService.getUserProperty(getUserModel().getUserId(), settings.getStoreId(), key, callback);
	}

	/**
	 * Creates a new user property for the current user connector settings. Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param key usually a key name
	 * @param value the value to set for the key
	 * @throws PreferencesException the preferences exception
	 */
	public void addUserProperty(String key, String value, final WebServiceCallback<C1UserPropertyResponse> callback) throws PreferencesException {
		C1Logger.verbose("[addUserProperty] start");
		webService.addUserProperty(getUserModel().getUserId(), settings.getStoreId(), new UserPropertyParameterInfo(key, value), callback);
	}

	/**
	 * Creates multiple new user properties for the current user connector settings. Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param info any number of property key names and associated values
	 * @throws PreferencesException the preferences exception
	 */
	public void addMultipleUserProperties(MultipleUserPropertiesParameterInfo info, final WebServiceCallback<C1UserPropertyResponse[]> callback) throws PreferencesException {
		C1Logger.verbose("[addMultipleUserProperties] start");
		webService.addMultipleUserProperties(getUserModel().getUserId(), settings.getStoreId(), info, callback);
	}

	/**
	 * Deletes the value of a user property. Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param key usually a key name
	 * @throws PreferencesException the preferences exception
	 */
	public void deleteUserProperty(String key, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[deleteUserProperty] start");
		webService.deleteUserProperty(getUserModel().getUserId(), settings.getStoreId(), key, callback);
	}

	/**
	 * Gets all user property values for the current user connector settings. Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getAllUserProperties(WebServiceCallback<C1UserPropertyResponse[]> callback) throws PreferencesException {
		C1Logger.verbose("[getAllUserProperties] start");
		webService.getAllUserProperties(getUserModel().getUserId(), settings.getStoreId(), callback);
	}

	/**
	 * Gets the value of a user property for the current tracking Id.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param key usually a key name
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserPropertyForTrackingId(String key, WebServiceCallback<C1UserPropertyResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserPropertyForTrackingId] start");
		webService.getUserPropertyForTrackingId(getUserModel().getTrackingId(), settings.getStoreId(), key, callback);
	}

	/**
	 * Creates a new user property for the current user connector settings and the current tracking id
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param key	key name
	 * @param value	the value to set for the key
	 * @throws PreferencesException the preferences exception
	 */
	public void addUserPropertyToTrackingId(String key, String value, final WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[addUserPropertyToTrackingId] start");
		webService.addUserPropertyToTrackingId(getUserModel().getTrackingId(), settings.getStoreId(), new UserPropertyParameterInfo(key, value), callback);
	}

	/**
	 * Gets whether the given document is bookmarked.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param documentId id of the document
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserIsBookmarked(String documentId, String bookmarkId, WebServiceCallback<C1IsBookmarkedResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserIsBookmarked] start");
		webService.getUserIsBookmarked(getUserModel().getUserId(), settings.getStoreId(), bookmarkId, documentId, callback);
	}

	/**
	 * Gets the bookmarks of a user document.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param documentId id of the document to get bookmarks for
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserBookmarks(String documentId, WebServiceCallback<C1GetBookmarksResponse[]> callback) throws PreferencesException {
		C1Logger.verbose("[getUserBookmarks] start");
		webService.getUserBookmarks(getUserModel().getUserId(), settings.getStoreId(), documentId, callback);
	}

	/**
	 * Creates a new bookmark for the document for this user connector settings.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param documentId   id of the document to bookmark
	 * @param bookmarkId id of the bookmark
	 * @throws PreferencesException the preferences exception
	 */
	public void createUserBookmark(String documentId, String bookmarkId, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[createUserBookmark] start");
		webService.createUserBookmark(getUserModel().getUserId(), settings.getStoreId(), bookmarkId, documentId, callback);
	}

	/**
	 * Deletes the bookmark for the document for this user connector settings.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param documentId   id of the document to delete bookmark from
	 * @param bookmarkId id of the bookmark
	 * @throws PreferencesException the preferences exception
	 */
	public void deleteUserBookmark(String documentId, String bookmarkId, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[deleteUserBookmark] start");
		webService.deleteUserBookmark(getUserModel().getUserId(), settings.getStoreId(), bookmarkId, documentId, callback);
	}

	/**
	 * Gets the documents read by the user.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserReadDocuments(WebServiceCallback<C1GetUserReadDocumentsResponse[]> callback) throws PreferencesException {
		C1Logger.verbose("[getUserReadDocuments] start");
		webService.getUserReadDocuments(getUserModel().getUserId(), settings.getStoreId(), callback);
	}

	/**
	 * Get user info by key.
	 * Needs an Internet connection and an open session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserInfo(String key, WebServiceCallback<C1ConnectorGetUserInfoResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserInfo] start");
		webService.getUserInfo(getUserModel().getUserId(), key, callback);
	}

	/**
	 * Get user login info.
	 * Needs an Internet connection and an open session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserLoginInfo(WebServiceCallback<C1ConnectorUserLoginNameResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserLoginInfo] start");
		webService.getUserLoginInfo(getUserModel().getUserId(), callback);
	}


	/**
	 * Updates the login name of the current user account.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param newLoginName new login name
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserLoginName(String newLoginName, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[updateUserLoginName] start");
		webService.updateUserLoginName(getUserModel().getUserId(), newLoginName, callback);
	}

	/**
	 * Updates the user password. Needs an Internet connection and an open session, either global
	 * or unbound to the user.
	 *
	 * @param newPassword new user password
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserLoginPassword(String newPassword, WebServiceCallback<Void> callback) throws PreferencesException {
		// Sends a null old password.
		updateUserLoginPassword(null, newPassword, callback);
	}
	/**
	 * Updates the user password given the old password.
	 * Needs an Internet connection and an open session or unbound to the user.
	 *
	 * @param oldPassword old user password
	 * @param newPassword new user password
	 * @throws PreferencesException
	 *             the preferences exception
	 */
	public void updateUserLoginPassword(String oldPassword, String newPassword, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[updateUserLoginPassword] start");
		webService.updateUserLoginPassword(getUserModel().getUserId(), oldPassword, newPassword, callback);
	}

	/**
	 * Updates the user alias.
	 * Needs an Internet connection and an open session, either global or unbound to the user.
	 *
	 * @param newAlias new user alias
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserLoginAlias(String newAlias, WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[updateUserLoginAlias] start");
		webService.updateUserLoginAlias(getUserModel().getUserId(), newAlias, callback);
	}

	/**
	 * Gets the user account state value of the current user.
	 * Needs an Internet connection.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserAccountState(WebServiceCallback<C1ConnectorGetUserStateResponse> callback) throws PreferencesException {
		// A null service id selects the user-wide state request.
		getUserAccountState(null, callback);
	}

	/**
	 * Gets the user account state value of the current user, optionally for the given service.
	 * Needs an Internet connection.
	 *
	 * @param serviceId id of the service
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserAccountState(String serviceId, WebServiceCallback<C1ConnectorGetUserStateResponse> callback) throws PreferencesException {
		// check if service id is not empty
		if (!TextUtils.isEmpty(serviceId)) {
			webService.getUserAccountState(getUserModel().getUserId(), serviceId, callback);
		} else {
			webService.getUserAccountState(getUserModel().getUserId(), callback);
		}
	}

	/**
	 * Sets the user account state.
	 * Needs an Internet connection and an open session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserAccountState(ManagerEntity.UserState state, WebServiceCallback<C1ConnectorUpdateUserAccountStateResponse> callback) throws PreferencesException {
		// Sends no locale.
		updateUserAccountState(state, null, callback);
	}

	/**
	 * Sets the user account state.
	 * Needs an Internet connection and an open session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void updateUserAccountState(ManagerEntity.UserState state, String locale, WebServiceCallback<C1ConnectorUpdateUserAccountStateResponse> callback) throws PreferencesException {
		C1Logger.verbose("[updateUserAccountState] start");
		webService.updateUserAccountState(getUserModel().getUserId(), state, locale, callback);

	}
	
	/**
	 * Tracks events.
	 * Internet connection needed.
	 *
	 * @param event the events to track
	 * @throws PreferencesException the preferences exception
	 */
	public void trackEvent(String baseUrl, TrackEntity.Event[] event, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) throws PreferencesException {
		C1Logger.verbose("[trackEvent] start");
		trackingController.trackEvent(baseUrl, event, callback);
	}

	/**
	 * Sends all locally stored tracking events.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void flushTrackingEvents(String baseUrl, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) throws PreferencesException {
		C1Logger.verbose("[flushTrackingEvents] start");
		trackingController.flushTrackingEvents(baseUrl, callback);
	}

	/**
	 * Enqueues events to be tracked.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void enqueueTrackingEvent(String baseUrl, TrackEntity.Event[] event, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) throws PreferencesException {
		trackingController.enqueueTrackingEvent(baseUrl, event, callback);
	}

	/**
	 * Gets the current tracking id for this user connector settings.
	 * @see C1Connector#generateTrackingId(WebServiceCallback) for managing tracking ids.
	 *
	 * @return tracking id
	 */
	public String getTrackingId() {
		return modelContext.getUserModel().getTrackingId();
	}

	/**
	 * Sets the current tracking id for this user connector settings.
	 * @see C1Connector#generateTrackingId for managing tracking ids.
	 */
	public void setTrackingId(String trackingId) {
		modelContext.getUserModel().setTrackingId(trackingId);
	}

	/**
	 * Will hand you a tracking id.
	 * Needs an Internet connection.
	 *
	 * Please make sure to set this trackingId to the connector as well: setTrackingId.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void generateTrackingId(WebServiceCallback<C1ConnectorTrackingIdResponse> callback) throws PreferencesException {
		C1Logger.verbose("[generateTrackingId] start");
		// The new id only reaches the callback. It is not stored until setTrackingId is called
		// with it.
		webService.generateTrackingId(callback);
	}

	/**
	 * Sets the service ticket that has been gotten from a service.
	 *
	 * @param serviceTicket the service ticket
	 */
	public void setServiceTicket(String serviceTicket) {
		modelContext.setServiceTicket(serviceTicket);
	}

	/**
	 * Sets the sessionServiceId.
	 */
	public void setSessionServiceId(String sessionServiceId) {
		modelContext.setSessionServiceId(sessionServiceId);
	}

	/**
	 * Registers this device for the given service.
	 * Needs an Internet connection.
	 *
	 * @param serviceId the id of the service that issued the service ticket
	 * @param serviceTicket service ticket as returned from the app service
	 * @throws PreferencesException the preferences exception
	 */
	public void registerDeviceForService(String serviceId, String serviceTicket, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) throws PreferencesException {
		C1Logger.verbose("[registerDeviceForService] start");
		// The device parameters are assembled from the context, settings and user model at the
		// moment of the call.
		webService.registerDeviceForService(DeviceDataUtil.getDeviceParameterInfo(context, settings, getUserModel(), serviceId, serviceTicket), callback);
	}

	public void registerDeviceForService(String serviceId, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) throws PreferencesException {
		// Registers without a service ticket.
		registerDeviceForService(serviceId, null, callback);
	}

	/**
	 * Updates this device for the given service.
	 * Needs an Internet connection.
	 *
	 * @param serviceId the id of the service that issued the service ticket
	 * @param serviceTicket service ticket as returned from the app service
	 * @throws PreferencesException the preferences exception
	 */
	public void updateDeviceOnService(String serviceId, String serviceTicket, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) throws PreferencesException {
		C1Logger.verbose("[updateDeviceOnService] start");
		webService.updateDeviceForService(DeviceDataUtil.getDeviceParameterInfo(context, settings, getUserModel(), serviceId, serviceTicket), callback);
	}

	/**
	 * Gets a list of contractors related to the user.
	 * Needs an Internet connection and a valid open session.
	 */
	public void getContractors(WebServiceCallback<C1ConnectorGetContractorsResponse> callback) {
		webService.getContractors(getUserModel().getUserId(), callback);
	}


	/**
	 * Assigns a user to the current contractor user. Needs an Internet
	 * connection and an open session, either global or unbound to the user.
	 *
	 * @param userId the contractors userId
	 */
	public void updateContractor(String userId, WebServiceCallback<Void> callback) {
		webService.updateContractor(getUserModel().getUserId(), userId, callback);
	}

	/**
	 * Unassigns a user from the contractor user. Needs an Internet
	 * connection and an open session, either global or unbound to the user.
	 */
	public void deleteContractor(String userId, WebServiceCallback<Void> callback) {
		webService.deleteContractor(getUserModel().getUserId(), userId, callback);
	}

	/**
	 * Unassigns all users from the contractor user. Needs an Internet
	 * connection and an open session, either global or unbound to the user.
	 */
	public void deleteContractors(WebServiceCallback<Void> callback) {
		webService.deleteContractors(getUserModel().getUserId(), callback);
	}

	/**
	 * Deletes this user's account.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void deleteUser(WebServiceCallback<Void> callback) throws PreferencesException {
		C1Logger.verbose("[deleteUser] start");
		webService.deleteUser(getUserModel().getUserId(), callback);
	}

	/**
	 * Gets all entitlements for a device (= tracking id). Needs an Internet connection and a valid open session.
	 */
	public void getEntitlementsForTrackingId(WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
		C1Logger.verbose("[getUserEntitlementsForTrackingId] start");
		webService.getEntitlementsByTrackingId(getUserModel().getTrackingId(), callback);
	}

	/**
	 * Gets the entitlements for a device (= tracking id), filtered by time and states.
	 * Needs an Internet connection and a valid open session.
	 */
	public void getEntitlementsForTrackingId(Long startTime, Long endTime, String[] states, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
		C1Logger.verbose("[getUserEntitlementsForTrackingId] start");
		// The store id comes from the settings; start, end and states may each be null.
		EntitlementParameterInfo parameterInfo = new EntitlementParameterInfo(settings.getStoreId(),startTime, endTime, states);
		webService.getEntitlementsByTrackingId(getUserModel().getTrackingId(), parameterInfo, callback);
	}

	/**
	 * Gets all entitlements for a user. Needs an Internet connection and a valid open session.
	 */
	public void getEntitlementsForUser(WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
		C1Logger.verbose("[getUserEntitlementsForUser] start");
		// Null start, end and states mean no filter, but the store id is still sent.
		getEntitlementsForUser(null, null, null, callback);
	}

	/**
	 * Gets the entitlements for a user, filtered by time and states.
	 * Needs an Internet connection and a valid open session.
	 */
	public void getEntitlementsForUser(Long startTime, Long endTime, String[] states, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
		C1Logger.verbose("[getUserEntitlementsForUser] start");
		EntitlementParameterInfo parameterInfo = new EntitlementParameterInfo(settings.getStoreId(),startTime, endTime, states);
		webService.getEntitlements(getUserModel().getUserId(), parameterInfo, callback);
	}

	/**
	 * Gets all entitlements for a user. Needs an Internet connection and a valid open session.
	 */
	@Deprecated
	public void getUserEntitlements(WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
		// Delegates to getEntitlementsForUser without any filter.
		getEntitlementsForUser(callback);
	}

	/**
	 * Gets all entitlements for a user. Needs an Internet connection and a valid open session.
	 *
	 * @param retObject not used
	 * @throws PreferencesException the preferences exception
	 */
	public void getUserEntitlements(EntitlementEntity.Retrieve retObject, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) throws PreferencesException {
		C1Logger.verbose("[getUserEntitlements] start");

		webService.getEntitlements(getUserModel().getUserId(), callback);
	}

	/**
	 * Assigns purchases to the logged in user. Needs an Internet connection and a valid open session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	@Deprecated
	public void assignPurchasesToUser(String productInAppId, String orderIds, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
		C1Logger.verbose("[assignPurchasesToUser] start");
		webService.assignPurchasesToUser(getUserModel().getUserId(), settings.getStoreId(), settings.getAppId(), productInAppId, orderIds, callback);
	}

	/**
	 * Assigns purchases to the logged in user. Needs an Internet connection and a valid open session.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void assignPurchasesToUser(String productInAppId, CharSequence orderIds, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
		// A String argument resolves to the deprecated String overload, because that one is more
		// specific. Only other CharSequence types reach this one.
		C1Logger.verbose("[assignPurchasesToUser] start");
		webService.assignPurchasesToUser(getUserModel().getUserId(), settings.getStoreId(), settings.getAppId(), productInAppId, orderIds, callback);
	}

	public void registerPurchase(String productInAppId, String orderId, String token, String price, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
		// Registers without a currency code.
		registerPurchase(productInAppId, orderId, token, price, null, callback);
	}

	/**
	 * Registers an in app purchase in the backend. Needs an open Internet connection.
	 * Falls back to the stored purchase user id if no user is logged in.
	 *
	 * @throws PreferencesException the preferences exception
	 */
	public void registerPurchase(String productInAppId, String orderId, String token, String price, String currencyCode, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
		C1Logger.verbose("[registerPurchase] start");
		String userId = getUserModel().getUserId();
		// Without a logged-in user, the id stored as purchase_user_id in the purchases preferences
		// file is used. If none was stored, an empty string is sent. Mode 0 is
		// Context.MODE_PRIVATE.
		String purchaseUserId = TextUtils.isEmpty(userId)
				? context.getSharedPreferences("com.prirovan.connector.sdk.purchases", 0).getString("purchase_user_id", "")
				: userId;
		webService.registerPurchase(purchaseUserId, getTrackingId(), settings.getStoreId(), settings.getAppId(), productInAppId, orderId, token, price, currencyCode, callback);
	}

	public void getContentRecommendations(String documentId, String serviceId, WebService.IdType idType, WebServiceCallback<C1ConnectorGetRecommendationResponse> callback) {
		C1Logger.verbose("[getContentRecommendations] start");
		webService.getContentRecommendations(documentId, serviceId, idType, callback);
	}

	/**
	 * Gets the in app offer for the given id.
	 *
	 * @param offerId the offer key
	 */
	public C1ConnectorInAppOffer getInAppOffer(String offerId) {
		assertBillingClientEnabled();
		return inAppOfferProvider.getInAppOffer(offerId);
	}

	public void initializeInAppPurchases(String serviceId, @Nullable InitInAppPurchasesListener listener, @Nullable PurchaseHandler purchaseHandler) {
		C1Logger.verbose("[initializeInAppPurchases] start");
		// Each call replaces any earlier PurchaseController. The lifecycle and purchase methods
		// always forward to the latest one.
		purchaseController = new PurchaseController(this, context, settings, listener, purchaseHandler);
		// Without a tracking id, the device is registered first and the controller is only
		// initialized after that registration succeeds. With a tracking id it initializes right
		// away.
		if(getTrackingId() == null) {
			C1Logger.verbose("No tracking id, registering device.");
			try {
				registerDeviceForService(serviceId, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
					@Override
					public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse body) {
						purchaseController.init();
						C1Logger.verbose(body.toString());
					}

					@Override
					public void onFailure(Exception e) {
						if(listener != null) {
							listener.onFailure(e);
						}
					}

					@Override
					public void onCancel() {
						if(listener != null) {
							// A cancelled registration is reported as an IOException, so the
							// listener only has to handle the failure path.
							listener.onFailure(new IOException("registerDeviceForService call canceled"));
						}
					}
				});
			} catch (PreferencesException e) {
				e.printStackTrace();
				if(listener != null) {
					listener.onFailure(e);
				}
			}
		} else {
			purchaseController.init();
		}
	}

	@Deprecated
	public void initializeInAppPurchases(String serviceId, PurchaseHandler purchaseHandler) {
		// Same as the main overload, without an init listener.
		initializeInAppPurchases(serviceId, null, purchaseHandler);
	}

	public String getJSONWebToken() {
		return getUserModel().getJwt();
	}

	/**
	 * will result in a UnsupportedOperationException on the normal flavor if called.
	 * is only supported in the googleSignIn flavor.
	 * @return the google provider
	 */
	public C1ConnectorGoogleProvider getC1ConnectorGoogleProvider() {
		// Always throws in this build; there is no fallback provider.
		throw new UnsupportedOperationException("This method is only supported in the " + GOOGLE_SIGN_IN_FLAVOR + " flavor!");
	}

	public void clearJSONWebToken() {
		// An empty string rather than null, so isNotEmpty treats the token as gone.
		getUserModel().setJwt("");
		settings.setSessionMode(C1ConnectorSessionMode.UNDEFINED);
	}

	public void setJSONWebToken(String jwt) {
		getUserModel().setJwt(jwt);
		// Sets JWT mode even for an empty token; getSessionMode still checks the token itself
		// before reporting JWT.
		settings.setSessionMode(C1ConnectorSessionMode.JWT);
	}

	private boolean isNotEmpty(String dataString) {
		return !TextUtils.isEmpty(dataString);
	}

	public C1ConnectorSessionMode getSessionMode() {
		// A stored JWT always wins, whatever mode the settings hold.
		if (isNotEmpty(getJSONWebToken())) {
			return C1ConnectorSessionMode.JWT;
		}
		// The mode held in the settings is only reported while a global or service session token
		// exists. Without either, a leftover mode such as EXTERNAL reads as UNDEFINED.
		if (isNotEmpty(getGlobalSessionToken()) || isNotEmpty(getServiceSessionToken())) {
			return settings.getSessionMode();
		}
		return C1ConnectorSessionMode.UNDEFINED;
	}

	public void clearUser() throws IllegalStateException {
		C1Logger.verbose("[clearUser] start");
		// Requires initializeInAppPurchases to have run first.
		purchaseController.clearUser();
	}

	public void makePurchase(Activity activity, String productInAppId) throws IllegalStateException {
		C1Logger.verbose("[makePurchase] start");
		// A tracking id is required before the purchase flow starts, and the same id is handed to
		// the controller. The controller must already exist.
		if(getTrackingId() == null) {
			throw new IllegalStateException("No tracking Id available");
		}
		purchaseController.makePurchase(activity, productInAppId, getTrackingId());
	}

	public int getTrackEventBatch() {
		JSONArray arr = modelContext.getTrackEntities();
		// No stored entities count as zero.
		return arr == null ? 0 : arr.length();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Both handlers are optional. With neither present, the result is reported as unhandled.
		if (purchaseController != null) {
			handled = purchaseController.onActivityResult(requestCode, resultCode, data);
		}
		if (googleProvider != null) {
			// The provider is called on the left of the OR, so it still sees the result when the
			// purchase controller already handled it. The method returns true if either handler
			// did.
			handled = googleProvider.onActivityResult(requestCode, resultCode, data) || handled;
		}
		return handled;
	}

	public void onDestroy() {
		if (purchaseController != null) {
			purchaseController.onDestroy();
		}
	}

	public void onPause() {
		if (purchaseController != null) {
			purchaseController.onPause();
		}
	}

	public void onResume() {
		if (purchaseController != null) {
			purchaseController.onResume();
		}
	}

	public void openSubscriptionDetails(String subscription) {
		String appId = settings.getAppId();
		// The string resource is a format that takes the app id and the subscription id, in that
		// order.
		String url = context.getString(R.string.subscription_detail_url, appId, subscription);
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Timber.i(e.getMessage());
		}
	}

	public void openSubscriptionOverview() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.subscription_overview_url)));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Timber.i(e.getMessage());
		}
	}

	/**
	 * @param list subscription ids
	 */
	@Deprecated
	public List<PurchaseItem> queryAvailablePurchaseItems(ArrayList<String> list) {
		// Requires initializeInAppPurchases to have run first.
		return purchaseController.queryAvailablePurchaseItems(list);
	}

	/**
	 * @return purchased items by id
	 */
	public Map<String, PurchasedItem>  queryPurchasedItems() {
		// Requires initializeInAppPurchases to have run first.
		return purchaseController.queryPurchasedItems();
	}

	/**
	 * Assigns the purchases to the current user.
	 */
	public void registerUser(String pin) {
		C1Logger.verbose("[registerUser] start");
		// Requires initializeInAppPurchases to have run first. Purchases are assigned to the user
		// id stored at call time.
		purchaseController.assignPurchasesToUser(getUserModel().getUserId());
	}

	/**
	 * triggers refresh even if a trigger was already done.
	 */
	public void refreshInAppOffers() {
		assertBillingClientEnabled();
		inAppOfferProvider.refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
	}

	public void refreshStoreProduct(String productId, WebServiceCallback<C1ConnectorRefreshStoreProductResponse> callback) {
		assertBillingClientEnabled();
		inAppOfferProvider.refreshStoreProduct(productId, callback);
	}

	public SkuDetails getStoreProduct(String productId) {
		assertBillingClientEnabled();
		return inAppOfferProvider.getStoreProduct(productId);
	}

	public void setOnRefreshInAppOffersListener(WebServiceCallback<C1ConnectorRefreshedInAppOffers> callback) {
		assertBillingClientEnabled();
		inAppOfferProvider.setOnRefreshInAppOffersListener(callback);
	}

	/**
	 * Fetches a specific offer set.
	 * Internet connection needed
	 *
	 * @param offerId Represents a group of offers
	 */
	public void getOffers(String offerId, WebServiceCallback<ApiOffer[]> callback) {
		webService.getOffers(offerId, callback);
	}

	/**
	 * Fetches a specific offer set, only if no filter is given.
	 * Internet connection needed
	 *
	 * @param offerId   Represents a group of offers
	 * @param retObject Represents the filter details for getting offers
	 * @throws PreferencesException the user preferences exception
	 */
	@Deprecated
	public void getOffers(String offerId, OfferEntity.Offer[] retObject, WebServiceCallback<ApiOffer[]> callback) throws PreferencesException {
		C1Logger.verbose("[getOffers] start");
		// A null or empty filter sends the plain offer request. Any filter means no request is
		// made and the callback is not called.
		if (retObject == null || retObject.length < 1) {
			webService.getOffers(offerId, callback);
		}
	}

	@Override
	public String toString() {
		// Includes the settings and the model context as their own toString renders them.
		return "Connector{" +
				"connectorSettings=" + settings +
				", mModelContext=" + modelContext +
				'}';
	}

	/**
	 * Registers only after the time provider has had a chance to sync. The cast holds because the
	 * constructor always creates a C1ConnectorTimeProviderImpl.
	 */
	public void registerUser(final String userName, final String password, final Boolean activate, final WebServiceCallback<C1ConnectorRegisterUserResponse> callback) throws PreferencesException {
		((C1ConnectorTimeProviderImpl) timeProvider).synchronizeTimeIfNeededAsync(new C1ConnectorTimeProvider.TimeSyncCallback() {
			@Override
			public void onFinish(boolean success, Date adjustTime) {
				// onFinish runs whether or not the sync succeeded; the success flag is not
				// checked.
				long timezoneOffset = timeProvider.getTime().getTime();
				try {
					registerUser(null, userName, null, password, null, timezoneOffset, null, activate, callback);
				} catch (PreferencesException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
