/*
 * Holds install referrer data in one store-neutral form: the referrer string plus the click and
 * install-begin timestamps, both in seconds. The two factory methods copy the same three values
 * out of the Google Play and the Huawei referrer detail types. The rest of the code can therefore
 * read referrer data the same way whichever store supplied it. The fields are set only in the
 * constructor and have no setters.
 */
package io.emma.android.model.internal;

import com.android.installreferrer.api.ReferrerDetails;

public class ReferrerDetailsWrapper {

    private String installReferrer;
    private long clickTimestampSeconds;
    private long installBeginTimestampSeconds;

    public ReferrerDetailsWrapper(String installReferrer, long clickTimestampSeconds, long installBeginTimestampSeconds) {
        this.installReferrer = installReferrer;
        this.clickTimestampSeconds = clickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }

    public static ReferrerDetailsWrapper createFromGoogle(ReferrerDetails referrerDetails) {
        return new ReferrerDetailsWrapper(referrerDetails.getInstallReferrer(),
                referrerDetails.getReferrerClickTimestampSeconds(),
                referrerDetails.getInstallBeginTimestampSeconds());
    }

    /**
     * Huawei's details class has the same simple name as the imported Google one, so it is fully
     * qualified here.
     */
    public static ReferrerDetailsWrapper createFromHuawei(com.huawei.hms.ads.installreferrer.api.ReferrerDetails referrerDetails) {
        return new ReferrerDetailsWrapper(referrerDetails.getInstallReferrer(),
                referrerDetails.getReferrerClickTimestampSeconds(),
                referrerDetails.getInstallBeginTimestampSeconds());
    }

    public long getReferrerClickTimestampSeconds() {
        return clickTimestampSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
