package io.emma.android.interfaces;

import io.emma.android.model.EMMAInstallAttribution;

/**
 * Receives the install attribution info.
 */
public interface EMMAInstallAttributionInterface {

    void onAttributionReceived(EMMAInstallAttribution attribution);
}
