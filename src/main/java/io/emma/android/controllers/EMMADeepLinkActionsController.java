/*
 * Handles only deep link actions of the form "tag[key]", storing the link value as extra user info
 * under that key. For example, "tag[plan]" with "gold" tracks {plan: gold}, and other actions are
 * ignored.
 */
package io.emma.android.controllers;

import io.emma.android.EMMA;
import io.emma.android.utils.EMMAUtils;

import java.util.HashMap;
import java.util.Map;

public class EMMADeepLinkActionsController {

    public void executeAction(final String deepAction, final String value) {

        if (deepAction.startsWith("tag[")) {
            String tagKey = EMMAUtils.substringBetween(deepAction, "[", "]");
            // Nothing is tracked when the brackets yield no key or the value is null.
            if (tagKey != null && value != null) {
                Map<String, String> userProperties = new HashMap<String, String>() {{
                    put(tagKey, value);
                }};
                EMMA.getInstance().trackExtraUserInfo(userProperties);
            }
        }

    }
}
