/*
 * Builds a request of type "user" with action "reset" for the given user id and device. Both flags
 * from the base class, immediate operation and remove on error, report true.
 */
package io.emma.android.model.internal;

public class EMMAInternalResetUser extends EMMATransmitObject {

    public EMMAInternalResetUser(int eid, EMMADevice currentDevice) {
        // setEid adds the user id only when it is above zero.
        setEid(eid);
        setType(getType());
        setAction(getAction());
        setDevice(currentDevice);
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }

    @Override
    public String getAction() {
        return "reset";
    }

    @Override
    public String getType() {
        return "user";
    }
}
