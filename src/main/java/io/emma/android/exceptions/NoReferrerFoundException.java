package io.emma.android.exceptions;

/**
 * Thrown when no install referrer was stored for this install.
 */
public class NoReferrerFoundException extends Exception {

    public NoReferrerFoundException() {
        super("No install referrer found");
    }
}
