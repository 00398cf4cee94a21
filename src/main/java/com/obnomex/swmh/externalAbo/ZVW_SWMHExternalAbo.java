/*
 * Checks a subscription against a SOAP user service and a separate SAP subscription endpoint, and
 * grants access to every document when the final reply flags a digital subscription. performCheck
 * chains four requests: isAuth confirms the credentials, getId and getExternalId turn the alias
 * into a business-partner number, and ZJK_GET_AUTO returns subscription data that is kept as
 * contentXml. parseProducts reads only the EX_DIGITALABO tag of that XML into hasValidAbo, which
 * hasDocAccess returns. Group changes and successful checks are reported to the backend through
 * ZvwAboReportTask. Credentials, group id and the last XML are persisted, and serialize and
 * deserialize share one field order.
 */
package com.obnomex.swmh.externalAbo;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.SWMHExternalAbo;
import com.obnomex.swmh.externalAbo.utils.XmlParserHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ZVW_SWMHExternalAbo extends SWMHExternalAbo {
	public final static String TAG = ZVW_SWMHExternalAbo.class.getSimpleName();
	public final static boolean DBG = false;

    
    private String login,password;
    
	/**
	 * Produces a dash followed by the release date as year-month-day, appended to the group short
	 * name in getExProduct.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd");
    private String appPrefix = null;
	private int groupId;
    /**
     * Never set to true in the shown code, so shouldShowMigrationMsg always returns false.
     */
    private boolean showMigrationMsg = false;
    private boolean hasValidAbo = false;
    /**
     * True only for subscriptions created from typed-in credentials; it makes a successful check
     * report an activation.
     */
    private boolean notifyOnChange = false;
    private String contentXml;
    
	public ZVW_SWMHExternalAbo(String login, String password){
		super(0, true);
		// Newly entered credentials always lead to an activation report on the first successful
		// check.
		notifyOnChange= true;
		this.login = login;
		this.password = password;
		
		appPrefix = SWMHApp.get().getExtAboAppPreffix();
		groupId =  SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
	}
	
	/**
	 * Restored instance: the stored XML is parsed again, and any parse failure removes the
	 * subscription.
	 */
	public ZVW_SWMHExternalAbo() {
		super(0, false);
		notifyOnChange = false;
		appPrefix = SWMHApp.get().getExtAboAppPreffix();
		
		try {
			parseProducts();
		} catch (Throwable e) {
			remove();
		}
	}

	@Override
	protected boolean deserialize(DataInput in) throws IOException {
		// Must match the write order in serialize: login, password, groupId, contentXml.
		login = in.readUTF();
		password = in.readUTF();
		groupId = in.readInt();
		contentXml = in.readUTF();
		
		return true;
	}
	
	@Override
	public String[] getDocAccessProducts(PdfDocument doc) {
		if (hasDocAccess(doc)){
			return new String[]{getExProduct(doc.getGroup().getShortName(), doc.getReleaseDateFull())};
		}
		
		return new String[0];
	}
	
	@NonNull
	public String getExProduct(String shortName, Date releaseDateFull) {
		// For example, short name "ABC" gives "abc" followed by the dash and the date.
		return shortName.toLowerCase() + dateFormat.format(releaseDateFull);
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	protected Date getExpireDate() {
		return null;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean hasDocAccess(PdfDocument doc) {
		// The same answer for every document: one digital-subscription flag covers all editions.
		return hasValidAbo;
	}

	@Override
	public boolean isEmpty() {
		// Always false, so the subscription is never treated as empty, whatever its state.
		return false;
	}
    
	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		out.writeUTF(login != null ? login : "");
		out.writeUTF(password != null ? password : "");
		out.writeInt(groupId);
		// Null becomes "", which parseProducts treats as no data after a reload.
		out.writeUTF(this.contentXml != null ? this.contentXml : "");
		return true;
	}

	// Splits any "]]>" so the value cannot terminate the surrounding CDATA section
	private static String escapeCdata(String value) {
		// For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which the parser reads back as "a]]>b"
		// across two CDATA sections.
		return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
	}
	
    @Override
    protected ExternalAbo.EXT_ABO_STATUS performCheck() {
    	String result;
    	String userXml;
        App app = App.get();
    	
        new ArrayList<>();
        
    	// Two attempts; continue and a caught exception use up one attempt, while a return ends
    	// the check.
    	for (int i = 2; i > 0; i--) {
            boolean needsAborecheck = notifyOnChange;
            
            int selectedPdfGroupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();
            
            // When the user has switched region, the old group is reported as deactivated and the
            // new one is forced to be reported as activated once the check succeeds.
            if (selectedPdfGroupId != groupId){
            	new ZvwAboReportTask(groupId).execute(false);    	
            	groupId = selectedPdfGroupId;
            	needsAborecheck = true;
            }
        	final String aboUrl = SWMHApp.get().getExtAboUrl();

            try {
                //isAuth
                    final String loiginNormalizedFotIdCheck = login;
                	// Create a regular call.
                    userXml = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.example/\">" +
                            "   <soapenv:Header/>"+
                            "   <soapenv:Body>"+
                            "      <ser:isAuth>"+
                            "         <!--Optional:-->"+
                            "         <alias><![CDATA[%s]]></alias>"+
                            "         <!--Optional:-->"+
                            "         <password><![CDATA[%s]]></password>"+
                            "      </ser:isAuth>"+
                            "   </soapenv:Body>"+
                            "</soapenv:Envelope>",
                    		escapeCdata(loiginNormalizedFotIdCheck), escapeCdata(password));

                    // Synchronous HTTP call, so performCheck must run off the UI thread.
                    P4PHttp.Response response =  app.p4pHttp().POST(aboUrl)
                            .postXmlText(userXml)
                            .execSync();
                    
                    final String tag = "return";
                    String isAuthStr;
                    // Unlike the later calls, a non-200 reply to isAuth ends the check with
                    // FAILED_TO_CHECK and no retry.
                    if (response.code() == 200){
                        result = response.getContentStr();
                        isAuthStr = XmlParserHelper.readXmlTagContent(result, tag);
                    }
                    else {
                    	return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }

                    // A reply without a return tag uses up an attempt instead of counting as a
                    // rejection.
                    if (isAuthStr == null){
                    	continue;
                    }

                    // Boolean.valueOf accepts only "true", ignoring case; anything else counts as
                    // not authorised.
                    boolean isAuth = Boolean.valueOf(isAuthStr);

                    if (!isAuth){
                    	mLastCheckErrorMessage = "Leider wurde kein gültiges Abo gefunden. Bitte wenden Sie sich gegebenenfalls an den Kundenservice.";
                    	return ExternalAbo.EXT_ABO_STATUS.INVALID;
                    } 
                    
                    //getId
                    String getId = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.example/\">" +
                    		"<soapenv:Header/>" +
                    		"<soapenv:Body>" +
                    		"<ser:getId>" +
                    		"<!--Optional:-->" +
                    		"<alias><![CDATA[%s]]></alias>" +
                    		"</ser:getId>" +
                    		"</soapenv:Body>" +
                    		"</soapenv:Envelope>",
                    		escapeCdata(loiginNormalizedFotIdCheck));
                    
                    response =  app.p4pHttp().POST(aboUrl)
                            .postXmlText(getId)
                            .execSync();
                    
                    String tid =null;
                    if (response.code() == 200){
                        result = response.getContentStr();
                        tid = XmlParserHelper.readXmlTagContent(result, tag);
                    }
                    else {
                    	continue;
                    }
                    
                    // An empty or missing id means the alias has no account, which is final rather
                    // than retried.
                    if (tid == null ||tid.isEmpty()){
                    	mLastCheckErrorMessage = "Leider wurde kein gültiges Abo gefunden. Bitte wenden Sie sich gegebenenfalls an den Kundenservice.";
                    	return ExternalAbo.EXT_ABO_STATUS.INVALID;
                    } 
                    
                    //getExternalId
                    String getExternalId = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.example/\">" +
                    		"<soapenv:Header/>" +
                    		"<soapenv:Body>" +
                    		"<ser:getExternalId>" +
                    		"<!--Optional:-->" +
                    		"<alias><![CDATA[%s]]></alias>" +
                    		"<systemId>SAP</systemId>" +
                    		"</ser:getExternalId>" +
                    		"</soapenv:Body>" +
                    		"</soapenv:Envelope>",
                    		tid);
                    
                    response =  app.p4pHttp().POST(aboUrl)
                            .postXmlText(getExternalId)
                            .execSync();
                    
                    String gpnr = null;
                    if (response.code() == 200){
                        result = response.getContentStr();
                        gpnr = XmlParserHelper.readXmlTagContent(result, tag);
                    }
                    else {
                    	continue;
                    }
                    
                    if (gpnr == null ||gpnr.isEmpty()){
                    	mLastCheckErrorMessage = "Leider wurde kein gültiges Abo gefunden. Bitte wenden Sie sich gegebenenfalls an den Kundenservice.";
                    	return ExternalAbo.EXT_ABO_STATUS.INVALID;
                    } 
                    
                    
                    //Abfrage_Abodaten
                    String externalAuthUrl = app.getState().getMainJSON().getParameter("extAboAuthUrl");
                    String abosXml = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:rfc:functions\">" +
                            "<soapenv:Header/>"+
                            "<soapenv:Body>"+
                            "<urn:ZJK_GET_AUTO>"+
                            "<!--Optional:-->"+
                            "<IV_GPNR><![CDATA[%s]]></IV_GPNR>"+
                            "</urn:ZJK_GET_AUTO>"+
                            "</soapenv:Body>"+
                            "</soapenv:Envelope>",
                            gpnr);
                    
                    response = app.p4pHttp().POST(externalAuthUrl)
							.postXmlText(abosXml)
							.execSync();
                    
                    if (response.code() != 200){
                    	continue;
                    }
                    
					result = response.getContentStr();
                    // The raw reply is stored before parsing, so it is persisted even if
                    // parseProducts then throws and an attempt is retried.
                    contentXml = result;
                    parseProducts();
                    
                    if (needsAborecheck){
                    	new ZvwAboReportTask(groupId).execute(true);
                    }
                    
                    return ExternalAbo.EXT_ABO_STATUS.VALID;
                
            } catch (Exception err) {
            	//just try again
            }
    	}
    	
        return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

	@Override
	public List<Date> getDates() {
		return null;
	}

	private void parseProducts() throws IOException,
			XmlPullParserException {
		// Empty or null XML leaves hasValidAbo unchanged, false by default.
		if (this.contentXml!=null && !this.contentXml.isEmpty()){
			String hasDigitalAboStr = XmlParserHelper.readXmlTagContent(this.contentXml, "EX_DIGITALABO");
			
			// Only the value "X", ignoring case, counts as a digital subscription.
			this.hasValidAbo = hasDigitalAboStr!= null && !hasDigitalAboStr.isEmpty() && hasDigitalAboStr.equalsIgnoreCase("X");
		}
	}

	@Override
	public int getFailedToCheckMaxRetryCount() {
		return 1;
	}

	@Override
	public boolean shouldShowMigrationMsg(){
		return showMigrationMsg;
	}
	/**
	 * Reports activation (true) or deactivation (false) for one group in the background; errors
	 * are only printed.
	 */
	class ZvwAboReportTask extends AsyncTask<Boolean, Void, Boolean> {
    	private final int groupId;
    	ZvwAboReportTask(final int groupId){
    		this.groupId = groupId;
    	}

        protected Boolean doInBackground(Boolean... params) {
            try {
            	boolean isReportActivation = params[0];
                
                // For example, prefix "XY" gives the name "SWMH_XY_Abo".
                String appRawName = String.format("SWMH_%1$s_Abo", appPrefix);
                reportAboStatusToP4P(new int[]{groupId}, appRawName, isReportActivation);
                
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
