/*
 * Holds one login ticket string, read through its getter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A login ticket for the next global session.
 */
public class C1ConnectorGetLoginTicketResponse {

    private String login_ticket;

    public String getLogin_ticket() {
        return login_ticket;
    }
}
