/*
 * Holds one service ticket string, exposed read-only through getService_ticket.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A service ticket issued for a global session.
 */
public class C1ConnectorGetServiceTicketResponse {

    private String service_ticket;

    public String getService_ticket() {
        return service_ticket;
    }
}
