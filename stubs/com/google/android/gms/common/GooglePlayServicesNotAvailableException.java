// Stand-in for Google Play services' exception of that name, which is not served to this build;
// declared by the ProviderInstaller stand-in, which never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
