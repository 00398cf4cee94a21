/*
 * Holds the session id and user id that single sign-on returned, each with a getter only.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A session opened through single sign-on.
 */
public class C1ConnectorSSOSessionResponse {

    private String session_id;
    private String user_id;

    public String getSession_id() {
        return session_id;
    }

    public String getUser_id() {
        return user_id;
    }
}
