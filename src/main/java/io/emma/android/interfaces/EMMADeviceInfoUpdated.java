package io.emma.android.interfaces;

/**
 * Told when the device information (its id) has been obtained or updated.
 */
public interface EMMADeviceInfoUpdated {

    void onDeviceInfoUpdated();
}
