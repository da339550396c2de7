/*
 * Immutable record of the OS version and build, part of the device info sent with every request.
 */
package io.emma.android.model.internal;

public class EMMAFirmwareInfo {

    private final String osVersion;
    private final String osBuild;

    public EMMAFirmwareInfo(String osVersion, String osBuild) {
        this.osVersion = osVersion;
        this.osBuild = osBuild;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsBuild() {
        return osBuild;
    }
}
