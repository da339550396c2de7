package io.emma.android.interfaces;

/**
 * Follows a request through the queue. The id is the request's custom id, or its own id when it
 * has none.
 */
public interface EMMARequestListener {

    void onStarted(String id);

    void onSuccess(String id, boolean containsData);

    void onFailed(String id);
}
