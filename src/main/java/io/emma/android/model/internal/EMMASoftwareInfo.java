/*
 * Mutable holder of the app version, SDK build and language, part of the device info sent with
 * every request; each field stays null until its setter runs.
 */
package io.emma.android.model.internal;

public class EMMASoftwareInfo {

    private String appVersion;
    private String sdkBuild;
    private String language;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkBuild() {
        return sdkBuild;
    }

    public void setSdkBuild(String sdkBuild) {
        this.sdkBuild = sdkBuild;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
