package io.emma.android.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import io.emma.android.R;
import io.emma.android.controllers.EMMAController;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * View to show a strip.
 */
public class EMMAStripView extends FrameLayout {

    /*
    * *****************************************************************************************************************
    * Constants
    * *****************************************************************************************************************
     */

    /**
     * Identifier used to track this kind of campaign.
     */
    private final int communicationId = CommunicationTypes.STRIP.getCommunicationId();

    /*
     * *****************************************************************************************************************
     * Members
     * *****************************************************************************************************************
     */

    // Emma Controller.
    private final EMMAController emmaController;

    // Current activity, needed to know where the strip has to be shown.
    private final Activity currentActivity;

    // Current campaign being shown.
    private EMMAStripCampaign campaign;

    // Root frame layout of the activity, to add the strip to the root.
    private FrameLayout rootLayout;

    // Direct Child of the root, that has to be modified in case the strip needs to be shown
    // and there is no fullscreen.
    private View screenDirectChild;

    // Information used to see if clearFLAG_FULLSCREEN and setFLAG_FULLSCREEN has to be called.
    private boolean isDefaultFullScreen = true;

    /*
     * *****************************************************************************************************************
     * Constructor
     * *****************************************************************************************************************
     */

    // The view receives the activity and the root is saved for further access.
    public EMMAStripView(EMMAController emmaController, Activity currentActivity, EMMAStripCampaign campaign) {
        // The content view must be a FrameLayout, or this cast throws.
        super(currentActivity);
        this.emmaController = emmaController;
        this.currentActivity = currentActivity;
        this.campaign = campaign;
        rootLayout = (FrameLayout) currentActivity.findViewById(android.R.id.content);
        // Captured once at construction, so children added to the root later are not seen. It is
        // null when the root has no children.
        screenDirectChild = rootLayout.getChildAt(0);
    }

    /*
     * *****************************************************************************************************************
     * Methods
     * *****************************************************************************************************************
     */

    /**
     * Method called to show the strip.
     */
    public void show() {

        if (!EMMAUtils.isValidActivityAtRuntime(currentActivity)) {
            EMMALog.d("The strip will not be shown in a null context or in activity finished or destroyed");
            return;
        }

        // If there is no direct child or the layout params are not null and not MarginLayoutParams then it cannot
        // be shown. The ViewGroup.MarginLayoutParams need to be checked because modifying layout params will crash
        // if the view does not have margin layout params.
        if (screenDirectChild == null || (screenDirectChild.getLayoutParams() != null && !(screenDirectChild
                .getLayoutParams() instanceof ViewGroup.MarginLayoutParams))) {
            // The margin code below casts to MarginLayoutParams, so other layout param types are
            // rejected here.
            EMMALog.w("Strip cannot be loaded: problems with root direct child");
            return;
        }

        // EMMABannerView looks for this id to know the app layout has moved to index 1.
        setId(R.id.emma_strip_id);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Color.parseColor throws IllegalArgumentException for an unrecognised color string.
        setBackgroundColor(Color.parseColor(campaign.getBackgroundColor()));
        TextView strip;

        // Text too large: scroll it.
        if (isTextTooLarge(campaign.getMessage())) {
            // ScrollTextView stays INVISIBLE until startScroll() makes it visible.
            strip = new ScrollTextView(currentActivity);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setText(campaign.getMessage());

            // Copied to a final local so the anonymous Runnable can use it.
            final TextView scrollingStrip = strip;
            // Need a little delay to be sure that the moving works correctly.
            new Handler().postDelayed(new Runnable() {
                // Before layout, getWidth() returns 0, and startScroll() uses the width as its
                // off-screen start offset. The 1000 ms delay gives the view time to be measured.
                public void run() {
                    ((ScrollTextView) scrollingStrip).startScroll();
                }
            }, 1000);
        }
        // Center the text.
        else {
            strip = new TextView(currentActivity);
            strip.setGravity(Gravity.CENTER);
        }

        // Sets the text again and gives the strip exactly the status bar height.
        prepareStripTextView(strip, campaign.getTextColor(), campaign.getMessage());

        // The status bar is hidden so the strip can take its place. isDefaultFullScreen records
        // whether closeStrip() must undo this.
        if (!EMMAUtils.isFullScreen(currentActivity)) {
            isDefaultFullScreen = false;
            currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Pushes the app layout down by the status bar height, the same height as the strip.
        addDirectChildMargin();
        // The strip takes index 0 of the content root, ahead of the app's layout.
        presentView(strip);

        // Send the close handler only if it has a valid time.
        if (campaign.getShownTime() > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    closeStrip();
                }
            };
            Handler handler = new Handler(currentActivity.getMainLooper());
            // Shown time is used directly as milliseconds (3000 = 3 s), unlike the banner's
            // seconds.
            handler.postDelayed(runnable, campaign.getShownTime());
        }

        // Listeners are notified only after the strip is attached.
        emmaController.getCampaignController().invokeShownInAppMessage(campaign);
        emmaController.getCampaignController().sendImpression(communicationId, campaign);
        EMMALog.d("Showing strip with url:" + campaign.getCampaignUrl() +
                " and id " + campaign.getCampaignID());
    }

    /**
     * Method to configure as needed the main TextView.
     *
     * @param strip   reference to the strip TextView.
     * @param color   parsed color of the text.
     * @param message message to show.
     */
    private void prepareStripTextView(TextView strip, String color, String message) {
        strip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                emmaController.getAppController().getStatusBarHeight()));
        strip.setTextColor(Color.parseColor(color));
        strip.setSingleLine(true);
        strip.setText(message);
        strip.setSelected(true);
    }

    private static void moveScroll(final TextView scrollView) {
        if (scrollView.getScrollX() < (scrollView.getWidth() - scrollView.getRootView()
                .getWidth())) {
            // Scroll present text
            scrollView.scrollBy(1, 0);
        }

        scrollView.postDelayed(new Runnable() {
            public void run() {
                moveScroll(scrollView);
            }
        }, 5);
    }

    /**
     * Method to see if a text has to be centered or moved.
     *
     * @param text message to show.
     * @return true iff the text measure is too large and it has to be moved.
     */
    private boolean isTextTooLarge(String text) {
        // Measured with a default TextView paint, not the strip's own view.
        TextView aux = new TextView(currentActivity);
        Paint textPaint = aux.getPaint();
        float width = textPaint.measureText(text);
        float screenWidth = EMMAUtils.getScreenWidth(currentActivity);
        // The 52 px margin means a 1080 px screen scrolls any text measuring 1028 px or more.
        return width >= screenWidth - 52;
    }

    /**
     * Method used to close and hide the strip.
     */
    public void closeStrip() {
        // Hide the activity flag full screen.
        if (!isDefaultFullScreen) {
            // Cleared only when show() set the flag, so an app that was already fullscreen keeps
            // it.
            currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Remove the strip view.
        rootLayout.removeView(this);
        // Always resets topMargin to 0.
        removeDirectChildMargin();
        emmaController.getCampaignController().invokeHideInAppMessage(campaign);
    }

    /**
     * Add margin to the direct screen child (if necessary, depending on the status bar fullscreen mode).
     */
    private void addDirectChildMargin() {
        // Could be false alarm (it was already checked that could be null or MarginLayoutParams).
        if (screenDirectChild.getLayoutParams() == null) {
            // A null value gets MATCH_PARENT margin params, so the cast below cannot fail.
            screenDirectChild.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ((ViewGroup.MarginLayoutParams) screenDirectChild.getLayoutParams()).topMargin =
                emmaController.getAppController().getStatusBarHeight();
    }

    /**
     * Remove margin added in {@link #addDirectChildMargin()} in case it was added.
     */
    private void removeDirectChildMargin() {
        ((ViewGroup.MarginLayoutParams) screenDirectChild.getLayoutParams()).topMargin = 0;
    }

    /**
     * Phisically show the strip in the current screen
     *
     * @param strip the strip TextView that had been configured before.
     */
    private void presentView(TextView strip) {
        addView(strip);
        // Index 0 is what makes stripIsAdded() in EMMABannerView pick child 1.
        rootLayout.addView(this, 0);
    }

    /*
     * *****************************************************************************************************************
     * Auxiliary
     * *****************************************************************************************************************
     */

    /* This TextView scrolls its text horizontally */
    private static class ScrollTextView extends TextView {

        private Scroller mSlr;

        /**
         * A full pass, from fully off the right edge to fully off the left edge, lasts 10000 ms.
         */
        private int mRndDuration = 10000;

        // Scrolled text starts out of view, towards the right side.
        private int mXPaused = 0;

        /**
         * Starts paused, so the first resumeScroll() call goes ahead.
         */
        private boolean mPaused = true;

        public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        public ScrollTextView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.textViewStyle);
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        public ScrollTextView(Context context) {
            this(context, null);
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        public void startScroll() {
            // A negative scroll of one view width draws the text just past the right edge.
            mXPaused = (-1) * getWidth();
            mPaused = true;
            resumeScroll();
        }

        public void resumeScroll() {
            // Already scrolling: nothing to resume.
            if (!mPaused)
                return;

            setHorizontallyScrolling(true);
            mSlr = new Scroller(getContext(), new LinearInterpolator());
            setScroller(mSlr);

            int scrollingLen = calculateScrollingLen();
            // From the start, mXPaused = −w gives distance = text width + w. Example: text 1500
            // and view 1080 give scrollingLen 2580 and a distance of 2580.
            final int distance = scrollingLen - (getWidth() + mXPaused);
            // The arithmetic is integer and truncates before Double.valueOf. Resuming at x=500
            // gives distance 1000 and duration 10000×1000/2580 = 3875 ms.
            final int duration = (Double.valueOf(mRndDuration * distance / scrollingLen))
                    .intValue();
            setVisibility(View.VISIBLE);
            mSlr.startScroll(mXPaused, 0, distance, 0, duration);
            invalidate();
            mPaused = false;
        }

        private int calculateScrollingLen() {
            TextPaint tp = getPaint();
            Rect rect = new Rect();
            String strTxt = getText().toString();
            tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
            return rect.width() + getWidth();
        }

        public void pauseScroll() {
            if (null == mSlr)
                return;

            if (mPaused)
                return;

            mPaused = true;

            // Abort the scrolling and store its details.
            mXPaused = mSlr.getCurrX();
            // The position is read before abortAnimation() so resumeScroll() continues from it.
            mSlr.abortAnimation();
        }

        @Override
        public void computeScroll() {
            super.computeScroll();

            if (null == mSlr)
                return;

            // A finished, unpaused scroll restarts from the right edge, so the text loops until
            // paused.
            if (mSlr.isFinished() && (!mPaused)) {
                startScroll();
            }
        }
    }

}
