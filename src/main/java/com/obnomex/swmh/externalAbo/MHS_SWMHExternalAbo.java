/*
 * Signs in to an external subscription server with token-based login and turns the user-info reply
 * into a list of edition privileges that decide which PDF documents may be opened. performCheck
 * picks one of three paths: a user-info call while the access token is still valid, a
 * refresh-token call while the refresh token is valid, or a full password login. Every path that
 * succeeds stores the raw user-info JSON in mLastLoginResponse and rebuilds mAboPrivileges through
 * parseProducts. Subclasses supply the client id, client secret and the edition keys they accept.
 * Tokens, expiry times and the group id are persisted with serialize and deserialize, which must
 * keep the same field order.
 */
package com.obnomex.swmh.externalAbo;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHExternalAbo;
import com.obnomex.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MHS_SWMHExternalAbo extends SWMHExternalAbo {
	public final static String TAG = MHS_SWMHExternalAbo.class.getSimpleName();
	public final static boolean DBG = false;

	/**
	 * Bearer value sent in the Authorization header of the user-info request, together with
	 * tokenType.
	 */
	String accessToken;
	private String tokenType,refreshToken;
    /**
     * Absolute expiry times in epoch milliseconds, computed in parseTokenResponse and compared
     * with System.currentTimeMillis() in performCheck.
     */
    private long accessExpiryMillis,refreshExpiryMillis;
    
    /**
     * Privileges kept by parseProducts; null or empty means no document is accessible.
     */
    protected List<AboPrivilege> mAboPrivileges;
    
    protected Date validTillDate;
    
	private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");
	   
	private int groupId;
    
	protected Date validFromDate = null; 
    
	/**
	 * A subscription created from typed-in credentials: hasCredentials makes the next performCheck
	 * do a full password login instead of reusing stored tokens.
	 */
	public MHS_SWMHExternalAbo(String login, String password){
		super(0, true);
		this.login = login;
		this.password = password;
		
		SWMHApp.get().getExtAboAppPreffix();
		groupId =  SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
		
		hasCredentials = true;
	}
	
	@Override
	public ExternalAbo.EXT_ABO_STATUS check() {
		// When the inherited check ends in INVALID and mTrackNewManualLoginEvent is false, a
		// logged-out dialog is shown on the UI thread of the current activity, if there is one.
		ExternalAbo.EXT_ABO_STATUS status = super.check();
		
		if (status == ExternalAbo.EXT_ABO_STATUS.INVALID && !mTrackNewManualLoginEvent){
			final P4PActivity currActivity = App.get().getCurrActivity();
			if (currActivity != null) {
				currActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currActivity.showMsgOkDialog(0, R.string.loginAutoLoggedOut, R.string.ok, null);
					}
				});
			}
		}
		
		return status;
	}
	
	/**
	 * A subscription restored without credentials; if parsing its stored reply throws anything,
	 * the subscription is removed at once.
	 */
	public MHS_SWMHExternalAbo(){
		super(0, false);
		SWMHApp.get().getExtAboAppPreffix();
		
		try {
			parseProducts();
		} catch (Throwable e) {
			remove();
		}
	}

	protected String mLastLoginResponse;
    protected static final String KEY_PAY_PRIVILEGES = "payprivileges";
    private String login,password;
    private boolean hasCredentials = false;
	

    @Override
	protected boolean deserialize(DataInput in) throws IOException {
		// Reads fields in exactly the order serialize writes them; a change to either method must
		// be made in both.
		mLastLoginResponse = in.readUTF();
		
		login = in.readUTF();
		password = in.readUTF();
		accessToken = in.readUTF();
		tokenType = in.readUTF();
		refreshToken = in.readUTF();
		accessExpiryMillis = in.readLong();
		refreshExpiryMillis = in.readLong();
		groupId = in.readInt();
		
		return true;
	}
	
	@Override
	public String[] getDocAccessProducts(PdfDocument doc) {
		if (hasDocAccess(doc)){
			// The product string is built from the release date alone, so every accepted edition
			// maps to the same product for a given day.
			return new String[]{getExProduct(doc.getReleaseDateFull())};
		}
		
		return new String[0];
	}
	
	@NonNull
	public String getExProduct(Date releaseDateFull) {
		// Appends the release date as a dash and year-month-day to the fixed prefix "Verlagsabo".
		return new StringBuilder("Verlagsabo").append(dateFormat.format(releaseDateFull)).toString();
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	protected Date getExpireDate() {
		return validTillDate;
	}

    protected abstract String[] getAboAccessItems();
    
    /**
     * Exact, case-sensitive match against the subclass list; a null list from getAboAccessItems
     * would throw here.
     */
    protected boolean hasAboAccessItem(String item){
    	String[] aboAccessItems = getAboAccessItems();
    	for (String i : aboAccessItems){
    		if (i.equals(item)) return true;
    	}
    	return false;
    }
    
	public boolean hasAboPrivileges() {
		return mAboPrivileges != null && !mAboPrivileges.isEmpty();
	}

	@Override
	public boolean hasDocAccess(PdfDocument doc) {
		// Access is granted as soon as any one privilege accepts the document.
		if (mAboPrivileges == null || mAboPrivileges.size() == 0) {
            return false;
        }
		for (AboPrivilege p : mAboPrivileges){
			if (p.hasDocAccess(doc)) return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		// validTillDate is never assigned in this class, so the result depends on subclasses.
		return validTillDate == null;
	}
    
	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		// Null strings are written as "" because writeUTF cannot take null, so they are read back
		// as empty strings rather than null.
		out.writeUTF(mLastLoginResponse != null ? mLastLoginResponse : "");
		out.writeUTF(login != null ? login : "");
		out.writeUTF(password != null ? password : "");
		out.writeUTF(accessToken != null ? accessToken : "");
		out.writeUTF(tokenType != null ? tokenType : "");
		out.writeUTF(refreshToken != null ? refreshToken : "");
		out.writeLong(accessExpiryMillis != -1 ? accessExpiryMillis : -1);
		out.writeLong(refreshExpiryMillis != -1 ? refreshExpiryMillis : -1);
		out.writeInt(groupId);
		
		return true;
	}
	
	private void parseTokenResponse(Response response){
        try {
        	// The token fields are set in order, so an exception partway through leaves the later
        	// fields unchanged; callers check accessToken and tokenType for emptiness afterwards.
        	String jsonStr = response.body() != null ? response.body().string() : "";
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			accessToken = jsonObject.optString("access_token");
			tokenType = jsonObject.optString("token_type");
			refreshToken = jsonObject.optString("refresh_token");
			// expires_in values are seconds relative to now and become 0 when missing.
			accessExpiryMillis = jsonObject.optLong("expires_in", 0);
			refreshExpiryMillis = jsonObject.optLong("refresh_expires_in", 0);

			// Converts relative seconds to absolute milliseconds: with now at 1000 s and
			// expires_in 300, the expiry is 1300 s, stored as 1,300,000 ms. A missing value gives
			// the current time, so it counts as already expired.
			long currTimestampSec = System.currentTimeMillis()/1000L;
			accessExpiryMillis += currTimestampSec;
			refreshExpiryMillis += currTimestampSec;

			accessExpiryMillis*=1000L;
			refreshExpiryMillis*=1000L;
		} catch (Exception e) {
			//might become invalid abo after parsing error.. not bad i think
		} 
        
    }
	
	private Response requestTokenRefresh(OkHttpClient client) throws IOException{
        
		// Create request for remote resource.
        String loginUrl =  SWMHApp.get().getExtAboLoginUrl();
		// Refresh-token grant sent to the same login URL as the password grant.
		RequestBody formBody = new FormBody.Builder().add("grant_type", "refresh_token")
		        .add("client_id", getClientID())
		        .add("client_secret", getClientSecret())
		        .add("refresh_token", refreshToken)
	            .build();
        
        Request request = new Request.Builder().url(loginUrl)
        		.post(formBody).header("Content-Type","application/x-www-form-urlencoded")
            .build();
        
        Response response = client.newCall(request).execute();
        
        return response;
    }
	
	private Response requestUserInfo(OkHttpClient client) throws IOException{

		// The client id goes into the query string, for example base URL + "/userinfo/?client_id="
		// + id.
		String userInfoUrl =  String.format("%1$s%2$s?client_id=%3$s", SWMHApp.get().getExtAboUrl(), "/userinfo/", getClientID());

		Request request = new Request.Builder().url(userInfoUrl)
				.get().addHeader("Content-Type", "application/x-www-form-urlencoded")
				.addHeader("Authorization", tokenType.toUpperCase() + " " + accessToken)
				.build();
        
        Response response = client.newCall(request).execute();
        
        return response;
    }
	
    protected abstract String getClientID();
	protected abstract String getClientSecret();
	
    @Override
    protected ExternalAbo.EXT_ABO_STATUS performCheck() {
    	// Up to two attempts; only an exception thrown inside the body leads to the second
    	// attempt, while every return ends the loop.
    	for (int i = 2; i > 0; i--) {
            try {
				// Create request for remote resource.
                OkHttpClient client = new OkHttpClient.Builder().build();

                if (hasCredentials){
                	// Preset as the error message so that any later failure reports a login error;
                	// a successful full login overwrites it.
                	mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);
                	if (this.login != null && this.password != null)
                		return performFullLogin(client);
	            else
	                return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
				}
                else{
                	// Access token still valid: only the user-info call is made, and any failure
                	// falls back to a full password login.
                	if (accessExpiryMillis > System.currentTimeMillis()){
						//User info call
	                	Response userInfoResponse = requestUserInfo(client);

						if (userInfoResponse.code() == 200){
							mLastLoginResponse = userInfoResponse.body()!= null ?
									userInfoResponse.body()
									.string()
									: "";

							try{
								parseProducts();
							} catch (Throwable err){
								return performFullLogin(client);
							}

							// A reply that parses but yields no accepted privileges is treated
							// like a failure.
							if (mAboPrivileges == null || mAboPrivileges.size() == 0){
								return performFullLogin(client);
	                		}

							return ExternalAbo.EXT_ABO_STATUS.VALID;
						} else {
							return performFullLogin(client);
						}

					} else if (refreshExpiryMillis > System.currentTimeMillis()){
						//Refresh token
						Response response = requestTokenRefresh(client);
						if (response.code() == 200){
							// Cleared before parsing so that a reply without tokens leaves them
							// empty, not stale, and the emptiness check below catches it.
							accessToken = "";
							tokenType = "";
							refreshToken = "";
	                		parseTokenResponse(response);
	                		if (accessToken == null || accessToken.isEmpty() || tokenType == null || tokenType.isEmpty()){
	                			return performFullLogin(client);
	                		}
	                		
	                		//User info call
	                		response = requestUserInfo(client);
	                		
	                		if (response.code() == 200){
								mLastLoginResponse = response.body() != null ? response.body().string() : "";

								try{
									parseProducts();
								} catch (Throwable err){
									// Unlike the access-token path, a parse failure or empty
									// privilege list after a refresh ends as INVALID without a
									// full login.
									return ExternalAbo.EXT_ABO_STATUS.INVALID;
								}

								if (mAboPrivileges == null || mAboPrivileges.size() == 0){
		                			return ExternalAbo.EXT_ABO_STATUS.INVALID;
		                		}
	                		} else {
	                			return performFullLogin(client);
	                		}

	                		return ExternalAbo.EXT_ABO_STATUS.VALID;
	                	}
	                	else{
	                		return performFullLogin(client);
	                	}

					}
					else{
						// Both tokens expired: a full login is tried only when login and password
						// are both set.
						mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginError);
						if (this.login != null && this.password != null)
							return performFullLogin(client);
						else
							return ExternalAbo.EXT_ABO_STATUS.VALID;
					}
                }
            } catch (Throwable err) {
            	//just try again
            }
        }
        
        return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    protected ExternalAbo.EXT_ABO_STATUS performFullLogin(OkHttpClient client) throws IOException {
		String loginUrl;
		RequestBody formBody;
		Request request;
		String jsonStr;

		loginUrl =  SWMHApp.get().getExtAboLoginUrl();
		// Password grant; the user name is trimmed, the password is sent as is, and a null login
		// throws, which the caller's catch turns into a retry.
		formBody = new FormBody.Builder()
		        .add("grant_type", "password")
		        .add("client_id", getClientID())
		        .add("client_secret", getClientSecret())
		        .add("username", login.trim())
		        .add("password", password)
		        .build();

		request = new Request.Builder().url(loginUrl)
		        .post(formBody)
		        .header("Content-Type","application/x-www-form-urlencoded")
		        .build();

		Response response = client.newCall(request).execute();

		// 401 and 423 are treated as a wrong login or a locked account and give INVALID; any other
		// non-200 code gives FAILED_TO_CHECK so it can be retried.
		if (response.code() == 401 || response.code() == 423) { //error invalid login, account locked
			return ExternalAbo.EXT_ABO_STATUS.INVALID;
		} else if (response.code() != 200) {
			return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
		
		//Login success
		parseTokenResponse(response);
		
		if (accessToken == null || accessToken.isEmpty() || tokenType == null || tokenType.isEmpty()){
			return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
		
		//User info call
		response = requestUserInfo(client);
		
		if (response.code() == 200){
			jsonStr = response.body() != null ? response.body().string() : "";
			mLastLoginResponse = jsonStr;

			// A JSON error inside parseProducts is caught there, so this path still returns VALID
			// even when no privileges were parsed.
			parseProducts();
		} else {
			return ExternalAbo.EXT_ABO_STATUS.INVALID;
		}
		
		// Reports the group as activated in the background once login has succeeded.
		new VerlagsAboReportTask(groupId).execute(true);
        mLastCheckErrorMessage = "Sie haben sich erfolgreich angemeldet.";

		return ExternalAbo.EXT_ABO_STATUS.VALID;
	}
	
	protected void parseProducts(){
		JSONObject userInfoObj;
		try {
			userInfoObj = new JSONObject(mLastLoginResponse);
			
			// If the key is missing, the method returns early and keeps the previous privilege
			// list unchanged.
			if (!userInfoObj.has(KEY_PAY_PRIVILEGES)) return;
			
			mAboPrivileges = new ArrayList<MHS_SWMHExternalAbo.AboPrivilege>();
			
			JSONArray payPrivilegesArray = userInfoObj.getJSONArray(KEY_PAY_PRIVILEGES);
			// Only the first element of the array is read; each of its keys names an edition whose
			// value is an object holding that edition's privilege data.
			JSONObject payPrivilegeObj = payPrivilegesArray.getJSONObject(0);
			Iterator<String> aboKeys = payPrivilegeObj.keys();
			
			while (aboKeys.hasNext()){
				String aboKey = aboKeys.next();
				JSONObject ab = payPrivilegeObj.getJSONObject(aboKey);
				// Every entry is parsed, so malformed data aborts the loop even for editions that
				// are filtered out; only keys listed by getAboAccessItems are kept.
				AboPrivilege ap = new AboPrivilege(aboKey, ab);
				
				if (hasAboAccessItem(aboKey)){
					mAboPrivileges.add(ap);
				}
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public int getFailedToCheckMaxRetryCount() {
		return 1;
	}

	@Override
	public long getCheckIntervalMillis() {
		// One day in milliseconds between regular checks.
		return 1 * 86400000;
	}

	@Override
	public long getMaxFailedCheckIntervalMillis() {
		// Seven days in milliseconds.
		return 1 * 604800000;
	}
    

	@Override
	public List<Date> getDates() {
		return null;
	}

	@Override
	public boolean shouldShowMigrationMsg(){
		return false;
	}
	
	@Override
	public boolean showValidAboConfirmationMessage() {
		return true;
	}
	
    @Override
    public void remove() {
    	// Reports deactivation, then runs the logout and the return to the login page on one
    	// background thread, in the order they are submitted.
    	super.remove();
    	new VerlagsAboReportTask(groupId).execute(false);
    	
    	ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        final SWMHApp appRef =SWMHApp.get();
        scheduler.execute(new LogoutMhsTask(this));
        scheduler.execute(new Runnable() {
        	// The app is held weakly, so the queued task does not keep it alive.
        	WeakReference<SWMHApp> appWeakReference = new WeakReference<>(appRef);
            @Override
            public void run() {
            	SWMHApp app = null;
            	if ((app = appWeakReference.get()) != null){
            		app.removeAllStacksAndShowLoginPage();
            	}
            }
        });
        
    }
    
    /**
     * Reports whether the group has an active "Verlagsabo" subscription; the parameter is true
     * after a login and false on removal, and errors are only printed.
     */
    class VerlagsAboReportTask extends AsyncTask<Boolean, Void, Boolean> {
    	private final int groupId;
    	VerlagsAboReportTask(final int groupId){
    		this.groupId = groupId;
    	}

        protected Boolean doInBackground(Boolean... params) {
            try {
            	boolean hasZvwAbos = params[0];
                
                reportAboStatusToP4P(new int[]{groupId}, "Verlagsabo", hasZvwAbos);
                
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
	
	/**
	 * One edition's privilege: a validity window plus the weekdays on which that edition is
	 * delivered.
	 */
	protected static class AboPrivilege{
    	private boolean ePaper;
    	private Date validFrom;
    	private Date validTill;
    	private String editionShortName; 
    	
    	private Map<String, Boolean> deliveryDays;

    	public AboPrivilege(String editionShortName, JSONObject data) throws JSONException{
    		this.editionShortName = editionShortName;
    		
    		if (data != null){
    			this.ePaper = data.optBoolean("ePaper");
    			data.optBoolean("paidContent");
    			
    			String validFrom = "0";
    			if (data.has("validFrom"))
    				validFrom = data.getString("validFrom");
    			
    			String validTill = "0";
				if (data.has("validTill"))
					validTill = data.getString("validTill");
				
				// "0" means no limit: fall back to 90 days before/after now
				this.validFrom = validFrom.equalsIgnoreCase("0") ? new Date(new Date().getTime() - 90L * 24 * 3600 * 1000) : new Date(Long.parseLong(validFrom) * 1000);
    			this.validTill = validTill.equalsIgnoreCase("0") ? new Date(new Date().getTime() + 90L * 24 * 3600 * 1000) : new Date(Long.parseLong(validTill) * 1000);
    			
    			JSONObject deliveryDaysJO = data.optJSONObject("deliveryDays");
    			
    			if (deliveryDaysJO != null){
    				deliveryDays = new HashMap<String, Boolean>();
    				// Keys are weekday names mapped to whether the edition appears on that day.
    				Iterator<String> data2 = deliveryDaysJO.keys();
    				
    				while (data2.hasNext()){
    					String k = data2.next();
    					boolean isValid = deliveryDaysJO.getBoolean(k);
    					deliveryDays.put(k, isValid);
    				}
    			}
    		}
    	}
    	
		public boolean hasDocAccess(PdfDocument doc) {
			Date docReleaseDate = doc.getReleaseDateFull();
			
			if (this.validFrom == null ||
				this.validTill == null ||
				docReleaseDate == null) 
				return false;
			
			// English full weekday names are used, so after lower-casing the lookup key is, for
			// example, "monday".
			SimpleDateFormat df = new SimpleDateFormat("EEEE", Locale.US);

			String docReleaseDayFull = df.format(docReleaseDate);
			
			// The window is inclusive: strictly between the bounds, or on the same calendar day as
			// either bound.
			boolean withinDays = docReleaseDate.after(this.validFrom) && docReleaseDate.before(this.validTill) || DateUtils.isSameDay(docReleaseDate, this.validFrom) ||DateUtils.isSameDay(docReleaseDate, this.validTill);
			
			return withinDays && deliveryDays.get(docReleaseDayFull.toLowerCase());
		}
		
		public boolean isValidForEPaper(){
			return this.ePaper;
		}
		
		public String getEditionShortName() {
			return editionShortName;
		}
    	
    }
}
