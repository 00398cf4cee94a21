/*
 * Exception for a partly failed batch assignment: it holds a response built from the purchase ids
 * that did succeed, together with the exceptions from the calls that failed, and returns both as
 * stored.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;

import java.util.List;

public class C1ConnectorAssignPurchasesException extends Exception {
    private C1ConnectorAssignPurchasesResponse assignPurchasesResponse;
    private List<Exception> exceptions;

    public C1ConnectorAssignPurchasesException(C1ConnectorAssignPurchasesResponse assignPurchasesResponse, List<Exception> exceptions) {
        this.assignPurchasesResponse = assignPurchasesResponse;
        this.exceptions = exceptions;
    }

    public C1ConnectorAssignPurchasesResponse getAssignPurchasesResponse() {
        return assignPurchasesResponse;
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }
}
