/*
 * Holds one offer's id in offer_id; the class offers only a getter.
 */
package com.prirovan.connector.sdk.datamodel;

/**
 * One offer of an offer set.
 */
public class ApiOffer {

    private String offer_id;

    public String getOffer_id() {
        return offer_id;
    }
}
