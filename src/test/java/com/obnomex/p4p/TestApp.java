/*
 * Configures App for the framework's tests with fixed credentials, company 7 and the main JSON
 * path that the platform server is set up with, plus adverts on and Berlin time.
 */
package com.obnomex.p4p;

/**
 * The app of the framework's tests, configured for the platform stand-in.
 */
public class TestApp extends App
{
	public static final String USER = "p4ptest";
	public static final String PASSWORD = "secret";
	public static final String MAIN_JSON_PATH = "/app/main.json";
	public static final int COMPANY_ID = 7;

	@Override
	public C setupConfig()
	{
		C cfg = new C("com.obnomex.test", "1.0", "Test", "settings-seed", USER, PASSWORD, "", "", 3600, "", "",
				"abo-seed", "archive-seed", "yyyy-MM-dd", "coupon.", "print.", "restored.", MAIN_JSON_PATH);
		cfg.setCompanyAppId(String.valueOf(COMPANY_ID));
		// A static flag, so it stays set for every later app in the same JVM.
		C.USES_P4P_ADVERTS = true;
		overrideTimeZoneWith("Europe/Berlin");
		return cfg;
	}
}
