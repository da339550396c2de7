/*
 * Builds a start-session event by passing the wire name of START_SESSION to the event request base
 * class. It then adds RETRIEVE_CONFIG with the value "1".
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAStartSessionEvent extends EMMAInternalEventRequest {


    public EMMAStartSessionEvent(int userId, EMMADevice currentDevice) {
        super(userId, currentDevice, EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.START_SESSION), true);
        setValue(EMMAKeysController.ServerKey.RETRIEVE_CONFIG, "1");
    }
}
