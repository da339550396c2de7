package io.emma.android.interfaces;

import io.emma.android.model.internal.EMMARule;

/**
 * Handles a rule answered by the server.
 */
public interface EMMARuleHandler {

    void onRuleReceived(EMMARule rule);
}
