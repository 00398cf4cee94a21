/*
 * Holds a user's login name and alias as two strings, each null until filled.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The login name and alias of a user.
 */
public class C1ConnectorUserLoginNameResponse {

    private String login_name;
    private String alias;

    public String getLogin_name() {
        return login_name;
    }

    public String getAlias() {
        return alias;
    }
}
