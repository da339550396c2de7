/*
 * Builds an immediate "user"/"attribution_info" request carrying just the id number and the
 * device. removeOnError reports true.
 */
package io.emma.android.model.internal;

public class EMMAInternalAttrInfoRequest extends EMMATransmitObject {
    public EMMAInternalAttrInfoRequest(int eid, EMMADevice currentDevice) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
    }

    @Override
    public String getAction() {
        return "attribution_info";
    }

    @Override
    public String getType() {
        return "user";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }
}
