package io.emma.android.exceptions;

/**
 * Thrown when no activity handles a deep link.
 */
public class EMMADeepLinkNotFoundException extends EMMADeepLinkException {

    public EMMADeepLinkNotFoundException(String message) {
        super(message);
    }
}
