/*
 * Holds the new user's id string, null until filled, read through a getter only.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The id of a newly registered user.
 */
public class C1ConnectorRegisterUserResponse {

    private String user_id;

    public String getUser_id() {
        return user_id;
    }
}
