package io.emma.android.messaging;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import io.emma.android.R;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAImageController;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMABannerParams;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

/**
 * Banner View custom implementation representation inside the app
 * This view representation is a simple view which will be show as a simple image.
 * <p/>
 * This view store a campaign banner data
 */

public class EMMABannerView extends FrameLayout {

    /*
     * -------------------------------------------------------------
     * Constants
     * -------------------------------------------------------------
     */

    /**
     * Communication type Id
     */
    private final int communicationId = CommunicationTypes.BANNER.getCommunicationId();

    /**
     * Identifies the size of the banner image
     */
    private float bannerHeight;

    /**
     * Identifies the size of the banner image
     */
    private float bannerWidth;

    /**
     * Reference to the main view parent
     */
    private ViewGroup parentView;

    /*
     * -------------------------------------------------------------
     * Members
     * -------------------------------------------------------------
     */

    /**
     * Reference to the EMMAController for interacting with the application
     */
    private EMMAController emmaController;

    /**
     * Current campaign banner data
     */
    private final EMMABannerCampaign bannerCampaign;

    /**
     * Reference to the activity where the banner will be set
     */
    private final Activity currentActivity;

    /**
     * Banner Params
     */
    private EMMABannerParams bannerParams;

    /**
     * Banner imageview for representing the image on the layout
     */
    private ImageView imageBanner;

    /**
     * Controller for timing the in app messages
     */
    private Handler handlerBanner;

    /*
     * -------------------------------------------------------------
     * Constructor
     * -------------------------------------------------------------
     */
    public EMMABannerView(final Activity parentActivity, final EMMAController emmaController,
                          final EMMABannerCampaign banner, EMMABannerParams bannerParams) {

        // Only stores references; no child view exists until show() runs prepareBannerView().
        super(parentActivity);

        this.emmaController = emmaController;
        this.bannerCampaign = banner;
        this.currentActivity = parentActivity;
        this.bannerParams = bannerParams;
    }

    /*
     * -------------------------------------------------------------
     * Private setup methods
     * -------------------------------------------------------------
     */

    /**
     * Method in charge of creating and configuring the layout for the banner
     */
    private void prepareBannerView() {

        // Assign the banner view id
        setId(R.id.emma_banner_id);

        // Initialize variables depending on device
        bannerWidth = 320.0F;
        // Base sizes only fix the aspect ratio; the real width is the screen width. Phone: 55/320
        // ≈ 0.172, so a 1080 px screen gives 1080 × 0.172 ≈ 185 px high.
        bannerHeight = 55.0F;

        // If device is a tablet
        if (EMMAUtils.isTabletDevice(currentActivity)) {
            // Tablet ratio is 90/768 ≈ 0.117, so a 1080 px screen gives about 126 px.
            bannerWidth = 768.0F;
            bannerHeight = 90.0F;
        }

        float imageRelation = bannerHeight / bannerWidth;
        bannerWidth = EMMAUtils.getScreenWidth(currentActivity);
        bannerHeight = imageRelation * bannerWidth;

        // The int casts truncate, so 185.6 becomes 185.
        LayoutParams bannerLayoutParams = new LayoutParams((int) bannerWidth, (int) bannerHeight);

        // Create the banner for the layout
        imageBanner = new ImageView(currentActivity);
        imageBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        imageBanner.setMinimumWidth((int) bannerWidth);
        imageBanner.setMinimumHeight((int) bannerHeight);
        imageBanner.setBackgroundColor(Color.TRANSPARENT);
        // Starts GONE; showBanner makes it VISIBLE and sends the impression.
        imageBanner.setVisibility(View.GONE);
        imageBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Track the communication click
                emmaController.getCampaignController().sendClick(communicationId, bannerCampaign);

                // Open Banner content
                if (!bannerCampaign.showOnWebview() && EMMAUrlUtils.isWebAddress(bannerCampaign.getCampaignUrl())) {
                    // Opening in the browser leaves the banner in place, whereas the in-app path
                    // closes it.
                    openBannerUrlInChrome();
                } else {
                    openBannerUrlInApp();
                }
            }
        });
        addView(imageBanner, bannerLayoutParams);

        // Download the banner image from the server
        EMMAImageController.loadImage(currentActivity.getApplicationContext(),
                bannerCampaign.getImageURL(), imageBanner);

        // Now, initialize the controller for showing and closing the app banner
        handlerBanner = new Handler();
        // Posted rather than run directly, so the impression is sent after show() has finished
        // attaching this view.
        handlerBanner.post(showBanner);
    }

    /*
     * -------------------------------------------------------------
     * Override methods
     * -------------------------------------------------------------
     */

    @Override
    protected void onDetachedFromWindow() {
        // Null when prepareBannerView() never ran. Removing both callbacks keeps a pending
        // hideBanner from firing on a detached view and sending a second hide event.
        if (handlerBanner != null) {
            handlerBanner.removeCallbacks(hideBanner);
            handlerBanner.removeCallbacks(showBanner);
        }
        super.onDetachedFromWindow();
    }

    /*
     * -------------------------------------------------------------
     * Methods for handling banners
     * -------------------------------------------------------------
     */

    /**
     * Runnable instance for showing the banner view
     */
    private Runnable showBanner = new Runnable() {
        public void run() {

            // Show the banner image
            imageBanner.setVisibility(View.VISIBLE);

            // Send impression
            emmaController.getCampaignController().sendImpression(communicationId, bannerCampaign);

            // Send show to reciever
            emmaController.getCampaignController().invokeShownInAppMessage(bannerCampaign);

            // Banner time is in seconds, so 5 becomes a 5000 ms delay. Zero or negative keeps the
            // banner until closeBanner() is called.
            int time = bannerCampaign.getBannerTime();
            if (time > 0)
                handlerBanner.postDelayed(hideBanner, 1000 * time);
        }
    };

    /**
     * Runnable instance for hiding the banner view
     */
    private Runnable hideBanner = new Runnable() {
        public void run() {
            closeBanner();
        }
    };

    /**
     * Method in charge of close a shown banner
     */
    public void closeBanner() {

        // Notify that the message banner is hidden
        emmaController.getCampaignController().invokeHideInAppMessage(bannerCampaign);

        // Hide the banner image
        imageBanner.setVisibility(View.GONE);

        // Detaches only from parentView, which chooseParentView() or showIntoParentId() sets.
        removeCurrentView();
    }

    /*
     * -------------------------------------------------------------
     * Banner Interactions
     * -------------------------------------------------------------
     */

    /**
     * Method in charge of launch the banner content url of a campaign
     * inside the app
     */
    private void openBannerUrlInApp() {
        // The banner closes once the in-app web view has been requested.
        emmaController.getCampaignController().getWebViewController().showStandardWebView(bannerCampaign, true);
        closeBanner();
    }

    /**
     * Method in charge of launch the banner content url of a campaign
     * in the system browser
     */
    private void openBannerUrlInChrome() {
        emmaController.getCampaignController().getWebViewController().showUrlOnChrome(
                getContext(), bannerCampaign.getCampaignUrl());
    }

    /*
     * -------------------------------------------------------------
     * Public setup methods
     * -------------------------------------------------------------
     */

    /**
     * Show the banner in the current activity
     */
    public void show() {

        // Checked before prepareBannerView(), so an invalid activity gets no views and no handler.
        if (!EMMAUtils.isValidActivityAtRuntime(currentActivity)) {

            // Error invalid activity
            EMMALog.d("The banner will not be shown in a null context or in activity finished or destroyed");
            return;
        }

        // Must run before either placement path: those cast imageBanner.getLayoutParams(), which
        // exist only after addView() inside prepareBannerView().
        prepareBannerView();

        // A parent id is used only when it is non-negative and resolves to a ViewGroup; otherwise
        // the banner goes into the content root.
        if (isValidParentId()) {
            showIntoParentId();
        } else {
            showIntoRoot();
        }

        // General banner info
        EMMALog.d("Showing banner with url:" + bannerCampaign.getCampaignUrl() +
                " and id " + bannerCampaign.getCampaignID());
    }

    /*
     * -------------------------------------------------------------
     * Private setup methods
     * -------------------------------------------------------------
     */

    private void showIntoRoot() {
        ViewGroup rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Searched even for bottom banners, but only the top placement uses it.
        ViewGroup barComponent = findBarComponent(rootView);

        if (bannerCampaign.showOnTop()) {
            addBannerOnTop(barComponent, rootView, params);
        } else {
            addBannerBottom(rootView, params);
        }
    }

    private void addBannerOnTop(View barComponent, ViewGroup rootView, ViewGroup.LayoutParams params) {
        // A negative top offset means "below the bar" when a toolbar or app bar is found; with no
        // bar, the negative value itself becomes the padding. The bar height is 0 if it has not
        // been laid out yet.
        int padding = (bannerParams.getOffsetTop() < 0 && barComponent != null) ? barComponent.getHeight() : bannerParams.getOffsetTop();
        ((android.widget.FrameLayout.LayoutParams) imageBanner.getLayoutParams()).gravity = Gravity.TOP;
        addBannerWithPadding(rootView, params, padding);
    }

    private void addBannerBottom(ViewGroup rootView, ViewGroup.LayoutParams params) {
        // Zero or negative bottom offsets collapse to 0, which means aligning to the bottom edge
        // by gravity.
        int padding = (bannerParams.getOffsetBottom() > 0) ? bannerParams.getOffsetBottom() : 0;

        if (padding == 0) {
            ((android.widget.FrameLayout.LayoutParams) imageBanner.getLayoutParams()).gravity = Gravity.BOTTOM;
            addViewToParent(rootView, params);
            addViewsAtFront();
        } else {
            // Top padding is chosen so the image's bottom sits offset px above the screen bottom.
            // Example: 1920 − (185 + 63 status bar + 100) = 1572 px.
            addBannerWithPadding(rootView, params,
                    (int) (EMMAUtils.getScreenHeight(currentActivity) -
                            (bannerHeight + emmaController.getAppController().getStatusBarHeight() + padding)));
        }
    }

    private void addBannerWithPadding(ViewGroup rootView, ViewGroup.LayoutParams params, int padding) {
        // This frame is MATCH_PARENT, so top padding moves the image down inside it.
        setPadding(0, padding, 0, 0);
        addViewToParent(rootView, params);
        addViewsAtFront();
    }

    private void addViewToParent(ViewGroup rootView, ViewGroup.LayoutParams params) {
        // A strip inserts itself at index 0 of the content root, which pushes the app's own layout
        // to index 1.
        if (!stripIsAdded(rootView)) {
            // The chosen child must be a ViewGroup, or this cast throws.
            chooseParentView((ViewGroup) rootView.getChildAt(0), rootView, params);
        } else {
            chooseParentView((ViewGroup) rootView.getChildAt(1), rootView, params);
        }
    }

    private void chooseParentView(ViewGroup theParentView, ViewGroup rootView, ViewGroup.LayoutParams params) {
        // With a DrawerLayout, the banner is added inside that child instead of directly to the
        // content root.
        if (!existsDrawerLayout(theParentView)) {
            parentView = rootView;
        } else {
            parentView = theParentView;
        }
        // Added at index 0 (drawn first); addViewsAtFront() then reorders the children.
        parentView.addView(this, 0, params);
    }

    /**
     * Checks the view itself and its direct children only, not deeper descendants.
     */
    private boolean existsDrawerLayout(ViewGroup dynamicRootView) {
        boolean found = false;
        if (dynamicRootView instanceof DrawerLayout) {
            found = true;
        } else {
            for (int i = 0; i < dynamicRootView.getChildCount(); i++) {
                if (dynamicRootView.getChildAt(i) instanceof DrawerLayout) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    // Looks for the strip in the layout. If it is present, we know the strip was added before.
    private boolean stripIsAdded(ViewGroup rootView) {
        // Relies on EMMAStripView giving itself emma_strip_id.
        return rootView.findViewById(R.id.emma_strip_id) != null;
    }

    /**
     * Each bringToFront() moves child i to the end, shifting the rest. With [banner, content]: i=0
     * gives [content, banner], and i=1 leaves it unchanged, so the banner is drawn last.
     */
    private void addViewsAtFront() {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            parentView.getChildAt(i).bringToFront();
        }
    }

    /**
     * Depth-first search; it returns the first toolbar or app bar found, or null.
     */
    private ViewGroup findBarComponent(ViewGroup rootView) {
        ViewGroup barComponent = null;
        int childs = rootView.getChildCount();
        for (int i = 0; i < childs; i++) {
            View child = rootView.getChildAt(i);
            if (isAppBarLayout(child) || isToolbar(child)) {
                barComponent = (ViewGroup) child;
            } else if (child instanceof ViewGroup) {
                barComponent = findBarComponent((ViewGroup) child);
            }
            if (barComponent != null) {
                break;
            }
        }
        return barComponent;
    }

    // This methods compares the class name: there are two kinds of toolbars the one defined in android.widget
    // (introduced in API 21), and another from the support library.
    private boolean isToolbar(View rootViewChild) {
        // Exact class-name match: subclasses of these toolbars do not count.
        return rootViewChild.getClass().getName().equals("android.support.v7.widget.Toolbar") ||
                rootViewChild.getClass().getName().equals("android.widget.Toolbar");
    }

    // This methods compares the class name: AppBarLayout hides the app bar above.
    private boolean isAppBarLayout(View rootViewChild) {
        // Exact class-name match, so subclasses are not detected.
        return rootViewChild.getClass().getName().equals("android.support.design.widget.AppBarLayout");
    }

    private boolean isValidParentId() {
        // A negative id means no parent view was requested.
        if (bannerParams.getParentViewId() < 0)
            return false;

        // The search is limited to the activity's content view.
        View possibleViewGroup = currentActivity.findViewById(android.R.id.content)
                .findViewById(bannerParams.getParentViewId());

        return possibleViewGroup != null && possibleViewGroup instanceof ViewGroup;
    }

    private void showIntoParentId() {
        View possibleViewGroup = currentActivity.findViewById(android.R.id.content)
                .findViewById(bannerParams.getParentViewId());

        if (possibleViewGroup != null && possibleViewGroup instanceof ViewGroup) {
            // Both offsets are applied as padding on this frame and passed unchanged, negatives
            // included.
            setPadding(0, bannerParams.getOffsetTop(), 0, bannerParams.getOffsetBottom());

            if (bannerCampaign.showOnTop()) {
                ((android.widget.FrameLayout.LayoutParams) imageBanner.getLayoutParams()).gravity = Gravity.TOP;
            } else {
                ((android.widget.FrameLayout.LayoutParams) imageBanner.getLayoutParams()).gravity = Gravity.BOTTOM;
            }
            parentView = (ViewGroup) possibleViewGroup;
            parentView.addView(this, bannerParams.getIndexIntoParent());
        } else {
            // Error
            EMMALog.e("Error showing banner: parent id invalid or not is instance of ViewGroup");
        }
    }

    private void removeCurrentView() {
        if (parentView != null) {
            parentView.removeView(this);
        }
    }

    /**
     * Method for removing the global layout listener
     *
     * @param listener to be removed
     */
    private void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

}
