/*
 * Shows campaign content in two ways: by launching EMMAWebViewActivity through an Intent, or by
 * placing a WebView in an overlay on top of the current activity's content view. The overlay path
 * keeps shared state in isWebViewShown, rl and currentWebView, so only one overlay exists at a
 * time, and closeWebView tears it down and resets that state. treatWebViewResponse decides whether
 * a campaign is shown at all, using a whitelist check and a per-campaign view counter kept in the
 * data controller. Every path reads the current activity from the parent EMMAController.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.messaging.EMMAWebView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.utils.EMMALog;

public class EMMAWebViewController extends EMMABaseController {

    /**
     * The WebView held by the overlay that is on screen; it lets the no-argument closeWebView find
     * what to close.
     */
    private WebView currentWebView;
    /**
     * Overlay root that wraps the WebView and the optional close button; it is non-null only while
     * an overlay is attached.
     */
    private RelativeLayout rl;
    private Boolean isWebViewShown = false;

    EMMAWebViewController(EMMAController controller) {
        super(controller);
    }

    /**
     * Teardown only happens when both the overlay and the given WebView exist, but the shown flag
     * and current view are reset in every case, so a later showWebView is never blocked.
     */
    public void closeWebView(WebView webview){
        if(rl!=null&& webview!=null) {
            rl.setVisibility(View.GONE);
            rl.removeAllViews();
            // Clears the campaign id held in a static field of EMMAWebView, along with the view
            // itself.
            EMMAWebView.campaignId = null;
            webview.destroy();
            rl = null;
        }
        isWebViewShown = false;
        currentWebView = null;
    }

    public void closeWebView() {
        if(currentWebView != null) closeWebView(currentWebView);
    }

    public void showRichPushWebView(EMMACampaign campaign) {
        Activity activity = getEMMAController().getCurrentActivity();
        // Without a current activity nothing is shown, as with the start view.
        if (activity == null) {
            EMMALog.i("No activity found for rich push");
            return;
        }
        Intent intent = EMMAWebViewActivity.makeIntent(activity, campaign, campaign.getCanClose());
        // startActivity is posted to the UI thread, so this method can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    private void showWebView(WebView webview, Button cb){
        showWebView(webview, true, cb);
    }

    private void showWebView(WebView webview, boolean canClose){
        showWebView(webview, canClose, null);
    }

    /**
     * Does nothing but log an error while an overlay is already shown; a second promo must wait
     * until closeWebView resets the flag.
     */
    private void showWebView(final WebView webview, boolean canClose, Button cb) {
        if (!isWebViewShown) {
            Activity activity = getEMMAController().getCurrentActivity();
            // Fails if there is no current activity, because this method does not check for null.
            ViewGroup container = activity.findViewById(android.R.id.content);
            rl = new RelativeLayout(activity);
            rl.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            rl.addView(webview, 0);
            // The overlay is added invisible, and this method never makes it visible.
            rl.setVisibility(View.INVISIBLE);

            if(getEMMAController().getAppController().appHaveStatusBar()) {
                // Top padding the height of the status bar keeps the web content from sitting
                // underneath it.
                rl.setPadding(0, getEMMAController().getAppController().getStatusBarHeight(), 0, 0);
            }

            if (canClose) {
                // When no button is supplied, a plain button labelled "X" is created; a caller's
                // own button gets only the listener and layout rules.
                if (cb == null) {
                    cb = new Button(activity);
                    cb.setText("X");
                }
                final Button cb2 = cb;
                cb2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { closeWebView(webview); } });
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                // The button sits at the top-right corner, 5 pixels from the top and right edges.
                rp.setMargins(0, 5, 5, 0);
                cb2.setLayoutParams(rp);
                rl.addView(cb2);
            }
            container.addView(rl, 0);
            // Index 0 puts the overlay first among the children, and outside a LinearLayout it
            // would then draw beneath the existing content, so it is raised to the top.
            if(!(container instanceof LinearLayout)) rl.bringToFront();
            isWebViewShown = true;
            currentWebView = webview;
        } else {
            EMMALog.e("WebView already on screen. Please wait to show another promo");
        }
    }

    public void showStartView(EMMAStartViewCampaign startView){
        if (getEMMAController().getCurrentActivity() == null) {
            EMMALog.i("No activity found for startview");
            return;
        }
        Intent intent = EMMAWebViewActivity.makeIntent(getEMMAController().getCurrentActivity(), startView, startView.getCanClose());
        getEMMAController().getCurrentActivity().startActivity(intent);
    }

    public void showStandardWebView(EMMACampaign campaign) {
        // Whether the user may close the view comes from the campaign's own setting.
        showStandardWebView(campaign, campaign.getCanClose());
    }

    public void showStandardWebView(EMMACampaign campaign, boolean canClose) {
        Intent intent = EMMAWebViewActivity.makeIntent(getEMMAController().getCurrentActivity(), campaign, canClose);
        getEMMAController().getCurrentActivity().startActivity(intent);
    }

    public void showUrlOnChrome(Context context, String url) {
        // The target URL is appended as is after "url=".
        Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // Fall back to the plain URL when Chrome is not installed
        if(i.resolveActivity(context.getPackageManager()) == null) {
            i.setData(Uri.parse(url));
        }
        context.startActivity(i);
    }

    public void treatWebViewResponse(EMMACampaign campaign) {
        // Campaigns with no ID are ignored, since the ID is part of the stored counter key.
        if(campaign.getCampaignID() == null) return;

        if(!EMMASecurityController.getInstance().urlInWhitelist(campaign.getCampaignUrl())) {
            EMMALog.d("URL of webview is not whitelisted: " + campaign.getCampaignUrl());
            return;
        }

        // A times value of 0 means no limit: the campaign is shown every time and no counter is
        // stored.
        if(campaign.getTimes()==0) {
            getEMMAController().showCampaign(campaign);
        } else {
            int counter = 1;
            boolean show = true;
            String eMMaPromoViewCounterIDName = "eMMa_promoview_" + campaign.getCampaignID();
            // -1 here means this campaign has never been counted.
            int storedCount = getEMMAController().getDataController().getIntValueFromKey(eMMaPromoViewCounterIDName, -1);
            // Example with times 3: no stored value gives counter 1, which is saved and shown; a
            // stored 2 gives counter 3, also shown; a stored 3 means show is false, so nothing is
            // saved or shown.
            if( storedCount != -1) {
                if(storedCount < campaign.getTimes()) {
                    counter = storedCount + 1;
                } else show= false;
            }
            if(show) {
                getEMMAController().getDataController().applyIntValueToKey(eMMaPromoViewCounterIDName, counter);
                getEMMAController().showCampaign(campaign);
            }
        }
    }
}
