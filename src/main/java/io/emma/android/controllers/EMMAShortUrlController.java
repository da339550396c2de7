/*
 * Recognises short powlink URLs and resolves them. resolveShortUrl takes the link id from the
 * first path segment, queues a resolve request with the user id and host, and then brings the
 * app's launch activity to the front.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.emma.android.model.internal.EMMAInternalShortUrlRequest;
import io.emma.android.utils.EMMALog;

import java.util.List;

public class EMMAShortUrlController {

    private Context context;
    /**
     * The built-in short domain; custom domains come from EMMAConfig and are read once, in the
     * constructor.
     */
    private final String[] defaultShortUrlDomains = new String[]{"pwlnk.io"};
    private String[] customShortPowlinkDomains;

    public EMMAShortUrlController(Context context) {
        this.context = context;
        this.customShortPowlinkDomains = EMMAConfig.getInstance(context).getShortPowlinkDomains();
    }

    /**
     * Substring match anywhere in the URL against the built-in domain first, then any custom
     * domains; a null URL gives false.
     */
    public boolean isShortPowlinkDomain(String url) {
        if (url == null) return false;
        for (String domain : defaultShortUrlDomains) {
            if (url.contains(domain)) {
                return true;
            }
        }

        if (customShortPowlinkDomains != null) {
            for (String domain : customShortPowlinkDomains) {
                if (url.contains(domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void resolveShortUrl(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();

        /* SHORTPOWLINK FORMAT
        * scheme-host domain:
        * https://<domain>/<pwlink_id> --> where the first path segment is the pwlink_id
        * https://<domain>/~<pwlink_id> --> optional tilde prefix
        * */

        if (pathSegments.size() == 0 || uri.getHost() == null) {
            EMMALog.d("Short powlink url with invalid format");
            return;
        }

        String shortPowlinkDomain = uri.getHost();
        String pwlinkId = pathSegments.get(0);

        if (pwlinkId.length() == 0) {
            EMMALog.w("STU powlink without id");
            return;
        }

        // support optional tilde (~) prefix
        if (pwlinkId.charAt(0) == '~') {
            pwlinkId = (new StringBuilder(pwlinkId)).deleteCharAt(0).toString();
        }

        // The request goes into the operation queue rather than being sent here, and the launch
        // activity opens right after queuing.
        EMMAController emmaController = new EMMAController(context);
        EMMAInternalShortUrlRequest request = new EMMAInternalShortUrlRequest(emmaController.getUserController().getUserId(), pwlinkId, shortPowlinkDomain);

        emmaController.getOperationQueue().addObjectToQueue(request);

        startMainActivity();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP avoids stacking a new copy when the launch activity is already on
     * top. Any failure, such as a package with no launch intent, is only logged.
     */
    private void startMainActivity() {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            EMMALog.d("The main activity can not be opened");
        }
    }
}
