package io.emma.android.enums;

/**
 * Push systems. get() is the code sent to the server as token_type.
 */
public enum EMMAPushType {
    /**
     * Firebase Cloud Messaging
     */
    FCM(0),
    /**
     * Huawei Mobile Services push
     */
    HMS(1);

    private final int type;

    EMMAPushType(final int type) {
        this.type = type;
    }

    public int get() {
        return type;
    }
}
