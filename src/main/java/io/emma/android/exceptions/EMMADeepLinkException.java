package io.emma.android.exceptions;

/**
 * Thrown when a deep link cannot be opened.
 */
public class EMMADeepLinkException extends Exception {

    public EMMADeepLinkException(String message) {
        super(message);
    }
}
