/*
 * Bundles twelve device and app values as strings with snake_case field names. The constructor
 * sets them once, in its parameter order, and only the device id has a getter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * The device as it is registered for a service.
 */
public class DeviceParameterInfo {

    private String device_id;
    private String tracking_id;
    private String service_id;
    private String service_ticket;
    private String app_id;
    private String store_id;
    private String os_type;
    private String os_version;
    private String device_class;
    private String model;
    private String app_version;
    private String locale;

    /**
     * The arguments are positional and all strings, so swapping two, such as osType and osVersion,
     * still compiles. Keep to the order of the fields.
     */
    public DeviceParameterInfo(String deviceId, String trackingId, String serviceId, String serviceTicket, String appId, String storeId,
                               String osType, String osVersion, String deviceClass, String model, String appVersion, String locale) {
        this.device_id = deviceId;
        this.tracking_id = trackingId;
        this.service_id = serviceId;
        this.service_ticket = serviceTicket;
        this.app_id = appId;
        this.store_id = storeId;
        this.os_type = osType;
        this.os_version = osVersion;
        this.device_class = deviceClass;
        this.model = model;
        this.app_version = appVersion;
        this.locale = locale;
    }

    public String getDevice_id() {
        return device_id;
    }
}
