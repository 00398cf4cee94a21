/*
 * Holds the ids of the matching groups in a string array, null when nothing was filled in.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The user groups that match a user or device.
 */
public class C1ConnectorMatchingUserGroupsResponse {

    private String[] user_groups;

    public String[] getUser_groups() {
        return user_groups;
    }
}
