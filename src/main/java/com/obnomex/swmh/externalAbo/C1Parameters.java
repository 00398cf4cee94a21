/*
 * Supplies the C1 connector endpoints, client credentials and entitlement names; the weekend and
 * Sunday entitlement names may be null.
 */
package com.obnomex.swmh.externalAbo;

import javax.annotation.Nullable;

public interface C1Parameters {

    String apiBaseUrl();
    String cipBaseUrl();

    String storeId();
    String clientKey();
    String clientSecret();
    String serviceId();

    String entitlements();

    @Nullable String entitlementsWeekend();

    @Nullable String entitlementsSunday();

}
