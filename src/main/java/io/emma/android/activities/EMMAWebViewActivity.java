/*
 * Shows a campaign's URL in an EMMAWebView inside a full-screen activity. Callers build the launch
 * Intent with makeIntent, and onCreate reads the campaign and close flag back from its extras. For
 * STARTVIEW campaigns, onCreate records an impression, notifies the shown listeners and links
 * clicks to click events before the URL loads. Closing by the button or the back key calls the
 * close listeners for startviews. When the page opens a deep link, the activity closes and
 * forwards the event to an optional client taken from the "webViewClient" extra.
 */
package io.emma.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.core.view.ViewCompat;

import io.emma.android.R;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.messaging.EMMAWebView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.net.EMMAWebViewClient;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * Activity that shows the url of a campaign in a web view,
 * tracking impressions and clicks when the campaign is a startview.
 *
 * TODO: Null checks
 */
public class EMMAWebViewActivity extends CommunicationActivity {

    /**
     * Set in onCreate and read later by the close button and back handling, so it must be assigned
     * before either can run.
     */
    private EMMACampaign campaign;
    /**
     * When false, the close button is invisible and the back key does nothing, so the page itself
     * is the only way out.
     */
    private boolean canClose;
    /**
     * Stays null unless the launching Intent carried a "webViewClient" extra, and makeIntent never
     * adds one.
     */
    private EMMAWebViewClient client;

    /**
     * Computed once when the class loads and sent with every impression and click.
     */
    private static final int COMMUNICATION_ID = CommunicationTypes.STARTVIEW.getCommunicationId();

    /**
     * The extra names here must match the ones onCreate reads, "campaign" and "can_close".
     */
    public static Intent makeIntent(Context context, EMMACampaign campaign, boolean canBeClosed){
        Intent intent = new Intent(context, EMMAWebViewActivity.class);
        intent.putExtra("campaign", campaign);
        intent.putExtra("can_close", canBeClosed);

        return intent;
    }

    /** On Android 9 and later, a web view running outside the main process needs its own data directory suffix. */
    private void addWebViewDataDirectory(){
        // Any failure is only logged, and the web view then keeps the default data directory.
        try {
            // Android requires the suffix to be set before any WebView is created in the process,
            // which is why onCreate calls this before setContentView inflates the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = EMMAUtils.getProcessName(this);
                if (!getApplicationContext().getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {
            EMMALog.e("Error adding multiprocess webview data directory");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addWebViewDataDirectory();
        setContentView(R.layout.emma_activity_webview);
        EMMAWebView webView = (EMMAWebView) findViewById(R.id.emma_main_webview);
        String url;
        campaign = (EMMACampaign)getIntent().getExtras().get("campaign");
        // Defaults to true when the extra is missing, so the activity stays closable.
        canClose = getIntent().getBooleanExtra("can_close", true);
        client = (EMMAWebViewClient) getIntent().getSerializableExtra("webViewClient");

        // Both branches load the same URL; only startviews get impression, click and listener
        // handling.
        if (campaign.getType() == EMMACampaign.Type.STARTVIEW) {
            treatStartView(webView, campaign);
            url = campaign.getCampaignUrl();
            EMMALog.d("Showing startView with url:" + campaign.getCampaignUrl() + " and id " + campaign.getCampaignID());
        } else {
            url = campaign.getCampaignUrl();
            EMMALog.d("Showing webView with url:" + url);
        }

        webView.setEMMAWebViewClient(new WebViewClient(this));

        final ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        ViewCompat.setElevation(closeButton, EMMAUtils.convertDpToPx(this, 3));
        // INVISIBLE keeps the button's layout space, so the page does not move when the button is
        // hidden.
        closeButton.setVisibility(canClose ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(campaign.getType() == EMMACampaign.Type.STARTVIEW){
                    invokeCloseListener(campaign);
                }
                closeWebView();
            }
        });

        webView.update(url, true);
    }

    @Override
    public void onBackPressed() {
        // Returning before the super call stops the default back action from finishing the
        // activity.
        if( ! canClose) return;
        if(campaign.getType() == EMMACampaign.Type.STARTVIEW) {
            invokeCloseListener(campaign);
        }
        super.onBackPressed();
    }

    private void treatStartView(EMMAWebView webView, final EMMACampaign campaign) {
        // Each click in the page sends a new click event, so repeated clicks send repeated events.
        webView.setInteractionClick(new EMMAWebView.Interaction() {
            @Override
            public void onClick() {
                CommunicationActivity.sendClick(COMMUNICATION_ID, String.valueOf(campaign.getCampaignID()));
            }
        });

        // The impression is sent every time onCreate runs, so a recreated activity sends another
        // one.
        CommunicationActivity.sendImpression(COMMUNICATION_ID, String.valueOf(campaign.getCampaignID()));

        CommunicationActivity.invokeShownListeners(campaign);
    }

    public void closeWebView() {
        // Setting the fade transition before finish makes the close fade out; the back key
        // finishes through the super call without it.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.finish();
    }

    private class WebViewClient extends EMMAWebViewClient {
        WebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onDeepLinkOpened(){
            // The activity closes first, and the optional client is then told that a deep link was
            // opened.
            closeWebView();
            if(client!=null) {
                client.onDeepLinkOpened();
            }
        }
    }
}
