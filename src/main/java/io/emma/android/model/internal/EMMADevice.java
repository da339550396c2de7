package io.emma.android.model.internal;

/**
 * The device as sent with every request: its UUID (the udid) and its type, the Android device id,
 * the model, and the firmware, software and location info.
 */
public class EMMADevice {

    private String uuid;
    private String udidType;
    private String deviceId;
    private String model;
    private EMMAFirmwareInfo firmwareInfo;
    private EMMASoftwareInfo softwareInfo;
    private EMMAUserLocationInfo locationInfo;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * False until a udid has been obtained and stored.
     */
    public boolean haveUUID() {
        return uuid != null && !uuid.isEmpty();
    }

    public String getUdidType() {
        return udidType;
    }

    public void setUidType(String udidType) {
        this.udidType = udidType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public EMMAFirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public void setFirmwareInfo(EMMAFirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    public EMMASoftwareInfo getSoftwareInfo() {
        return softwareInfo;
    }

    public void setSoftwareInfo(EMMASoftwareInfo softwareInfo) {
        this.softwareInfo = softwareInfo;
    }

    /**
     * Null until a location has been tracked.
     */
    public EMMAUserLocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(EMMAUserLocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
}
