package com.obnomex.p4p;

/**
 * The app of the framework's tests, configured for the platform stand-in.
 */
public class TestApp extends App
{
	static final String USER = "p4ptest";
	static final String PASSWORD = "secret";
	static final String MAIN_JSON_PATH = "/app/main.json";
	static final int COMPANY_ID = 7;
	static int reInitIntervalSec = 3600;

	@Override
	protected C setupConfig()
	{
		C cfg = new C("com.obnomex.test", "1.0", "Test", "settings-seed", USER, PASSWORD, "", "", reInitIntervalSec, "", "",
				"abo-seed", "archive-seed", "yyyy-MM-dd", "coupon.", "print.", "restored.", MAIN_JSON_PATH);
		cfg.setCompanyAppId(String.valueOf(COMPANY_ID));
		C.USES_P4P_ADVERTS = true;
		overrideTimeZoneWith("Europe/Berlin");
		return cfg;
	}
}
