/*
 * Base class for each request object shown here. Each instance gets a random UUID id and a params
 * map that starts with a timestamp and the time zone. Subclass constructors call setEid,
 * setDevice, setType and setAction and then add their own values. setValue stores each ServerKey
 * under the wire name given by EMMAKeysController and skips null values. Subclasses report
 * immediacy and error handling through the two abstract flags.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class EMMATransmitObject {

    private String id;
    /**
     * Keys are the wire names from EMMAKeysController, not the ServerKey constants, so read values
     * back with getValue or look them up by wire name in getParams.
     */
    private Map<String, Object> params = new HashMap<String, Object>();
    private String action;
    private String type;



    /**
     * getAction and getType run here before any subclass constructor body, so only overrides that
     * return constants give a value at this point; the base versions throw while action and type
     * are unset. An action of "check" or a type of "event" adds the impression-delegate flag.
     */
    public EMMATransmitObject() {
        setValue(EMMAKeysController.ServerKey.TIMESTAMP,getTimeStamp());
        setValue(EMMAKeysController.ServerKey.TIMEZONE, EMMAUtils.getTimeZone());
        if ("check".equals(getAction()) || "event".equals(getType())) {
            setValue(EMMAKeysController.ServerKey.EMMA_IMPRESSION_DELEGATE,true);
        }
        this.id = UUID.randomUUID().toString();
    }

    /**
     * device must be non-null and must have software and firmware info. Location values are added
     * only when location info exists, and then getLocation must not return null. The UUID is sent
     * under both UDID and DEVICE_ID.
     */
    public void setDevice(EMMADevice device) {
        setValue(EMMAKeysController.ServerKey.UDID, device.getUUID());
        setValue(EMMAKeysController.ServerKey.UDID_TYPE, device.getUdidType());
        setValue(EMMAKeysController.ServerKey.DEVICE_ID,device.getUUID());
        setValue(EMMAKeysController.ServerKey.DEVICE,device.getModel());
        setValue(EMMAKeysController.ServerKey.APP_VERSION,device.getSoftwareInfo().getAppVersion());
        setValue(EMMAKeysController.ServerKey.SDKBUILD,device.getSoftwareInfo().getSdkBuild());
        setValue(EMMAKeysController.ServerKey.LANGUAGE,device.getSoftwareInfo().getLanguage());
        setValue(EMMAKeysController.ServerKey.OS_VERSION,device.getFirmwareInfo().getOsVersion());
        setValue(EMMAKeysController.ServerKey.OS_BUILD,device.getFirmwareInfo().getOsBuild());

        if (device.getLocationInfo() != null) {
            setValue(EMMAKeysController.ServerKey.LATITUDE,device.getLocationInfo().getLocation().getLatitude());
            setValue(EMMAKeysController.ServerKey.LONGITUDE,device.getLocationInfo().getLocation().getLongitude());
            setValue(EMMAKeysController.ServerKey.CITY,device.getLocationInfo().getCity());
            setValue(EMMAKeysController.ServerKey.COUNTRY,device.getLocationInfo().getCountry());
            setValue(EMMAKeysController.ServerKey.STATE,device.getLocationInfo().getState());
        }
    }

    /**
     * A null value is logged and skipped, so any earlier value for the same key stays in place.
     */
    protected void setValue(EMMAKeysController.ServerKey key, Object value) {
        if (value != null) {
            this.params.put(EMMAKeysController.getInstance().getKey(key), value);
        } else {
            EMMALog.d("Cannot assign null value for " + EMMAKeysController.getInstance().getKey(key));
        }
    }

    protected Object getValue(EMMAKeysController.ServerKey key) {
        return this.params.get(EMMAKeysController.getInstance().getKey(key));
    }

    private String getTimeStamp() {
        Date date = new Date ();
        // Formats the current moment as year-month-day and 24-hour time in the default time zone.
        // The zone itself is sent separately under TIMEZONE.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }


    /**
     * Returns the live map rather than a copy. Subclasses put values into it directly, which
     * bypasses the null check in setValue.
     */
    public Map<String,Object> getParams() {
        return this.params;
    }

    public String getId() {
        return this.id;
    }

    public abstract boolean isImmediateOperation();

    public abstract boolean removeOnError();

    public String getType() {
        if (type == null) throw new UnsupportedOperationException();
        return type;
    }

    public String getAction() {
        if (action == null) throw new UnsupportedOperationException();
        return action;
    }

    protected void setType(String type) {this.type = type;}
    protected void setAction(String action) {this.action = action;}

    public void setAttributes(Map<String,Object> attributesMap) {
        setValue(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES,attributesMap);
    }

    /**
     * The cast is unchecked, and the method returns null when no attributes were set.
     */
    public Map<String,Object> getAttributtes() {
        return (Map<String,Object>) getValue(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES);
    }

    /**
     * A zero or negative id is not sent, so SDKUSERID stays absent.
     */
    public void setEid(int eid) {
        if (eid > 0) setValue(EMMAKeysController.ServerKey.SDKUSERID,eid);
    }
}
