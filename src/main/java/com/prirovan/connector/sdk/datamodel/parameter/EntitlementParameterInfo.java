/*
 * Holds fixed filter values for an entitlement request and hands them out through getters.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Filter of an entitlement request. Everything but the store id may be null, meaning no filter.
 */
public class EntitlementParameterInfo {

    private final String storeId;
    /**
     * Boxed Long, so an unset bound can be null; unboxing a null bound would throw.
     */
    private final Long startTime;
    private final Long endTime;
    /**
     * The array is stored and returned as given, so later changes by the caller show through.
     */
    private final String[] states;

    public EntitlementParameterInfo(String storeId, Long startTime, Long endTime, String[] states) {
        this.storeId = storeId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.states = states;
    }

    public String getStoreId() {
        return storeId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String[] getStates() {
        return states;
    }
}
