package io.emma.android.model.internal;

import io.emma.android.interfaces.EMMARequestListener;

/**
 * A transmit object whose progress a listener can hear. Both fields are transient so that Gson
 * leaves them out of the queued request.
 */
public abstract class EMMAObservableTransmitObject extends EMMATransmitObject {

    private transient EMMARequestListener requestListener;
    private transient String customId;

    public EMMARequestListener getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(EMMARequestListener requestListener) {
        this.requestListener = requestListener;
    }

    /**
     * Id under which the listener is told about this request; null means the object's own id.
     */
    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }
}
