/*
 * Opens deep links in two ways. execute sends a VIEW intent for a URL to whatever app handles it,
 * after running any pwlact/pwlval actions found in its query. handleLink passes short-link hosts
 * to the short URL controller and all other links to processDeeplink. processDeeplink tracks
 * attribution and then opens the activity class named in the application's manifest metadata.
 * Failures in execute are only logged, while openDefinedActivity throws EMMA deep-link exceptions,
 * which processDeeplink catches and logs.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.emma.android.exceptions.EMMADeepLinkException;
import io.emma.android.exceptions.EMMADeepLinkNotFoundException;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.ManifestInfo;

public class EMMALinkController extends EMMABaseController {

    private final String DEEPLINK_ACTIVITY_KEY = "io.emma.DEEPLINK_OPEN_ACTIVITY";

    private Context context;

    public EMMALinkController (Context context) {
        this.context = context;
    }

    public void execute(String url){
        try {
            Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A context that is not an Activity has no task to start into, so Android needs
            // FLAG_ACTIVITY_NEW_TASK here; without it startActivity throws and the catch below
            // would hide it.
            if(!(this.context instanceof Activity)){
                action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The query actions run before the activity starts, so they still run when
            // startActivity then fails.
            processActionsIfNeeded(url);
            this.context.startActivity(action);
        }catch (Exception e) {
            EMMALog.d("Detected a deeplink URL but can't open it: " + url);
        }
    }

    /**
     * Opens a Custom Activity defined by the developer
     */
    public void openDefinedActivity(String deepLink) throws EMMADeepLinkException{
        Bundle applicationBundle = ManifestInfo.getApplicationMetadata(this.context);

        String activityPath = null;
        //read AndroidManifest to check if all is ok
        if(applicationBundle != null){
            activityPath = applicationBundle.getString(DEEPLINK_ACTIVITY_KEY);
        }

        // With no metadata bundle or no value under the key, the method returns without opening
        // anything and without throwing.
        if(activityPath != null){
            try{
                Intent activityIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(deepLink),
                        this.context,
                        Class.forName(activityPath)
                );
                // Unlike execute, this always adds NEW_TASK, whatever kind of context is held.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.putExtra("from_emma_sdk",true);
                this.context.startActivity(activityIntent);
            }catch (ActivityNotFoundException e){
                String errorMessage = "Tried to open a deeplink but not activity to handle it. <" + deepLink + ">";
                EMMALog.d(errorMessage);
                throw new EMMADeepLinkNotFoundException(errorMessage);
            }catch (Exception e){
                EMMALog.e("Unknown error trying to open Deeplink");
                throw new EMMADeepLinkException("Unknown error trying to open Deeplink");
            }
        }

    }

    /**
     * Method that looks for pwlact and pwlval to execute actions
     */
    private void processActionsIfNeeded(String deeplink){
        Uri uri = Uri.parse(deeplink);
        String pwlact = uri.getQueryParameter("pwlact");
        String pwlval = uri.getQueryParameter("pwlval");
        // Actions and values are paired by position: pwlact=a,b,c with pwlval=1,2 runs a with 1
        // and b with 2, and c is skipped; extra values are ignored.
        if(pwlact != null && pwlval != null){
            String[] actions = pwlact.split(",");
            String[] values = pwlval.split(",");
            EMMADeepLinkActionsController actionsController = new EMMADeepLinkActionsController();
            for(int i = 0 ; i < actions.length ; i++){
                if(values.length > i){
                    actionsController.executeAction(actions[i],values[i]);
                }
            }
        }
    }

    /**
     * Method used to perform action needed from the deeplink.
     */
    public void processDeeplink(Uri uri) {
        EMMAController emmaController = new EMMAController(context);
        EMMAAttributionController attributionController = emmaController.getAttributionController();
        // Attribution is tracked before, and whether or not, the defined activity opens.
        attributionController.trackAttributionIfNeeded(uri);
        try{
            openDefinedActivity(uri.toString());
        } catch (EMMADeepLinkException e) {
            EMMALog.e("Error trying open deeplink " + e.getMessage());
        }
    }

    /**
     * Static method that will process url and check for several types of links
     */
    public static void handleLink(Context context, Uri uri){
        EMMAShortUrlController shortUrlController = new EMMAShortUrlController(context);
        // The route is chosen only from the URI host.
        if(shortUrlController.isShortPowlinkDomain(uri.getHost())){
            shortUrlController.resolveShortUrl(uri);
        }else{
            EMMALinkController linkController = new EMMALinkController(context);
            linkController.processDeeplink(uri);
        }
    }
}
