package io.emma.android.interfaces;

/**
 * Receives the device id once it is known.
 */
public interface EMMADeviceIdListener {

    void onObtained(String deviceId);
}
