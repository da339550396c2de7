package io.emma.android.interfaces;

import io.emma.android.model.internal.EMMAUserLocationInfo;

/**
 * Told when the user's location changes.
 */
public interface EMMAUserLocationChangedInterface {

    void userLocationChangedListener(EMMAUserLocationInfo locationInfo);
}
