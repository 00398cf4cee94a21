/*
 * Holds the master data in a string map that is returned as it is, so callers can change it.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Map;

/**
 * A user's master data, by key.
 */
public class C1ConnectorGetUserMasterDataResponse {

    private Map<String, String> masterdata;

    public Map<String, String> getMasterdata() {
        return masterdata;
    }
}
