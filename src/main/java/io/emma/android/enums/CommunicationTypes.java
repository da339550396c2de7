/*
 * Enumerates the communication formats, each with a fixed numeric id from getCommunicationId; the
 * ad-ball view sends the ADBALL id with its impression and click reports.
 */
package io.emma.android.enums;

/**
 * EMMA Communication Types
 */
public enum CommunicationTypes {
    /**
     * Push
     */
    PUSH(1),
    /**
     * StartView
     */
    STARTVIEW(2),
    /**
     * Tabbar
     */
    TABBAR(3),
    /**
     * AdBall
     */
    ADBALL(4),
    /**
     * Banner
     */
    BANNER(5),
    /**
     * Strip
     */
    STRIP(6),
    /**
     * Coupon
     */
    COUPON(7),
    /**
     * NativeAd
     */
    NATIVE_AD(8);

    private final int communicationId;

    CommunicationTypes(final int id) {
        communicationId = id;
    }

    public int getCommunicationId() {
        return communicationId;
    }
}
