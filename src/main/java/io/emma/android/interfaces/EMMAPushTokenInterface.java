package io.emma.android.interfaces;

/**
 * Receives the push token.
 */
public interface EMMAPushTokenInterface {

    void onReceived(String token);
}
