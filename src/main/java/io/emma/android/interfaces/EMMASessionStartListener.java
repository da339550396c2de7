package io.emma.android.interfaces;

/**
 * Told when the session has started.
 */
public interface EMMASessionStartListener {

    void onSessionStarted();
}
