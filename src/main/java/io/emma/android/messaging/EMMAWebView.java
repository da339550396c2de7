package io.emma.android.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import io.emma.android.R;
import io.emma.android.controllers.EMMALinkController;
import io.emma.android.net.EMMAWebViewClient;
import io.emma.android.utils.EMMAUrlUtils;

/**
 * EMMAWebView is a Webview available as Layout to manage the webview that will be shown
 * when a Message is loaded
 */
public class EMMAWebView extends RelativeLayout {

    /*
     * ------------------------------------------------------------------------
     * Constants
     * ------------------------------------------------------------------------
     */

    // Campaign id that will show
    public static String campaignId;

    /**
     * Touch coordinates are in pixels, so this is a 10 px movement allowance.
     */
    private final float SCROLL_THRESHOLD = 10;

    /*
     * ------------------------------------------------------------------------
     * Attributes
     * ------------------------------------------------------------------------
     */

    // Webview
    private WebView webview;
    // Webview client for implementing the behaviour on loadinurl
    private EMMAWebViewClient webViewClient;
    // Interaction
    private Interaction interactionClick;

    /**
     * Used to mark if the interaction is a click or not
     */
    private boolean isOnClick;

    private float mDownX;
    private float mDownY;

    /*
     * ------------------------------------------------------------------------
     * Constructors
     * ------------------------------------------------------------------------
     */
    public EMMAWebView(Context context) {
        super(context);
        init();
    }

    public EMMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EMMAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EMMAWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Initialize the components of this layout
     */
    private void init() {
        //Inflate your layout and add it to this View
        inflate(getContext(), R.layout.emma_webview, this);
        // The inflated layout must hold a WebView with id emma_webview, or this cast fails.
        webview = (WebView) findViewById(R.id.emma_webview);
        webview.setWebChromeClient(new WebChromeClient());
    }

    /*
     * ------------------------------------------------------------------------
     * Public Interactions
     * ------------------------------------------------------------------------
     */

    /**
     * This method set the interaction click listener
     * Is only triggered if there is an ACTION_DOWN and an ACTION_UP or ACTION_CANCEL
     * without a movement above the scroll threshold
     *
     * @param interactionClick interaction interface to be sent
     */
    public void setInteractionClick(Interaction interactionClick) {
        // Null disables click reporting; touch events still pass through.
        this.interactionClick = interactionClick;
    }

    /**
     * This method adds the EMMAWebViewClient listener an update the webView
     * with the new message url
     *
     * @param url       url of the new message to show
     * @param withZoom when is true the web has zoom
     */
    public void update(String url, boolean withZoom) {

        // Anything that is not a web address is handed to EMMALinkController as a deep link, and
        // nothing loads in the WebView.
        if (!EMMAUrlUtils.isWebAddress(url)) {
            new EMMALinkController(getContext()).execute(url);

            if (webViewClient != null) {
                webViewClient.onDeepLinkOpened();
            }
            return;
        }

        // Zoom settings are only ever switched on; a later update(url, false) keeps zoom enabled
        // from an earlier call.
        if (withZoom) {
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
        }

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Every load goes to the network and ignores the cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webview.setVerticalScrollBarEnabled(true);
        // setEMMAWebViewClient() must be called before update() for the client to take effect.
        webview.setWebViewClient(webViewClient);
        webview.loadUrl(url);
        webview.requestFocus(View.FOCUS_DOWN);
    }

    public void setEMMAWebViewClient(EMMAWebViewClient emmaWebViewClient) {
        webViewClient = emmaWebViewClient;
    }

    /*
     * ------------------------------------------------------------------------
     * Override Methods
     * ------------------------------------------------------------------------
     */

    /**
     * This method intercept the touch and detect when is a click in order to notify the interaction listener
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction() is not masked, so multi-touch pointer actions match no case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isOnClick = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            // A cancel without movement also counts as a click.
            case MotionEvent.ACTION_UP:

                if (isOnClick && interactionClick != null) {
                    interactionClick.onClick();
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (isOnClick) {
                    float moveY = Math.abs(mDownY - ev.getY());
                    float moveX = Math.abs(mDownX - ev.getX());

                    // Moving more than 10 px on either axis turns the gesture into a scroll for
                    // the rest of it.
                    if (moveX > SCROLL_THRESHOLD
                            || moveY > SCROLL_THRESHOLD) {
                        isOnClick = false;
                    }
                }
                break;
        }

        // Never intercepts: the WebView still receives every event, and click detection only
        // observes.
        return false;
    }

    /*
     * ------------------------------------------------------------------------
     * Typedef
     * ------------------------------------------------------------------------
     */

    /**
     * This is a interface to implement that can contain all the methods necessaries
     * for this layout
     */
    public interface Interaction {
        /**
         * Method to be triggered when a click on the layout is detected
         */
        void onClick();
    }


}
