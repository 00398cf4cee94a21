package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in of the SOAP services of the ZVW subscription (ZVW_SWMHExternalAbo), at the path it is
 * served under: isAuth(alias, password) answers whether the credentials are right, getId(alias)
 * the account's "tid", getExternalId(alias = tid, systemId) the "gpnr" of the account with that
 * tid; the RFC ZJK_GET_AUTO(IV_GPNR) (the main JSON's extAboAuthUrl, served by the same handler)
 * answers EX_DIGITALABO "X" when that account holds a digital subscription ("digital"), else empty.
 * Each answer is <return> (or EX_DIGITALABO) in a SOAP envelope.
 */
public class ZvwServer extends ExtAboServer
{
	@Override
	protected void answer(HttpExchange ex, String path, String body) throws Exception
	{
		String alias = xml(body, "alias");
		String value;
		if(body.contains("isAuth>")) {
			value = "<return>" + knows(alias, xml(body, "password")) + "</return>";
		}
		else if(body.contains("getId>")) {
			value = "<return>" + (account(alias) == null ? "" : account(alias).getString("tid")) + "</return>";
		}
		else if(body.contains("getExternalId>")) {
			String login = find("tid", alias);
			value = "<return>" + (login == null ? "" : account(login).getString("gpnr")) + "</return>";
		}
		else {
			String login = find("gpnr", xml(body, "IV_GPNR"));
			value = "<EX_DIGITALABO>" + (login != null && account(login).optBoolean("digital") ? "X" : "") + "</EX_DIGITALABO>";
		}
		send(ex, 200, "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns2:answer xmlns:ns2=\"urn:answer\">"
				+ value + "</ns2:answer></soap:Body></soap:Envelope>");
	}
}
