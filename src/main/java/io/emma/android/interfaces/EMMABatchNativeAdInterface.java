package io.emma.android.interfaces;

import io.emma.android.model.EMMANativeAd;

import java.util.List;

/**
 * Receives the native ads of a template requested as a batch.
 */
public interface EMMABatchNativeAdInterface extends EMMAInAppMessageInterface {

    void onBatchReceived(List<EMMANativeAd> nativeAds);
}
