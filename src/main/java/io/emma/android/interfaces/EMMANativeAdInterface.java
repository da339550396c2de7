package io.emma.android.interfaces;

import io.emma.android.model.EMMANativeAd;

/**
 * Receives the native ad of a template.
 */
public interface EMMANativeAdInterface extends EMMAInAppMessageInterface {

    void onReceived(EMMANativeAd nativeAd);
}
