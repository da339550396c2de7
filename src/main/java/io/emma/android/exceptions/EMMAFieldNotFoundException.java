package io.emma.android.exceptions;

/**
 * Thrown when a native ad has no field of the requested key.
 */
public class EMMAFieldNotFoundException extends Exception {

    public EMMAFieldNotFoundException(String fieldKey) {
        super("Native ad field not found: " + fieldKey);
    }
}
