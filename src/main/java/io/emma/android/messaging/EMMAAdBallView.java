/*
 * Floats a draggable campaign image over the current activity and, on tap, either expands a web
 * panel beneath it or opens the campaign link. show() builds the close target, the image and the
 * web panel, keeps everything hidden until the cropped image loads, attaches itself to the
 * activity's content view and reports shown and impression events. AdBallTouchListener then drives
 * the state: taps send a click and toggle the panel, drags move the ball and snap it to a side,
 * and a release over the bottom strip animates the ball onto the close target before close().
 * close() detaches the view, drops its child references and reports the close.
 */
package io.emma.android.messaging;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAImageController;
import io.emma.android.controllers.EMMALinkController;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.interfaces.EMMALoadImageInterface;
import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.net.EMMAWebViewClient;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

/**
 * View for Interactive Ads
 */
public class EMMAAdBallView extends FrameLayout {

    /**
     * Numeric id of ADBALL, passed with every impression and click this view reports.
     */
    private final int communicationId = CommunicationTypes.ADBALL.getCommunicationId();
    private EMMAController emmaController;
    /**
     * True while the web panel is expanded under the ball; a real drag clears it, so the following
     * release takes the drag path instead of collapsing the panel.
     */
    private boolean showingContent = false;
    private TextView closeAdBall;
    private View closeBackground;
    private ImageView adBallImage;
    private LinearLayout webViewLayout;
    private EMMAWebView adBallWebView;
    /**
     * Pixel sizes set in show() from the screen density; every layout method reads them, so they
     * must be set before addCloseAdBallView, addImage and prepareWebView run, or unboxing the null
     * Integer throws.
     */
    private Integer imageSize, bottomSpace;
    /**
     * Ball position saved by showContent and restored by closeContent when the panel collapses.
     */
    private float lastXPos, lastYPos;
    /**
     * Kept so the touch listener can reapply the close target's layout after restyling it.
     */
    private FrameLayout.LayoutParams closeParams;
    private EMMAAdBallCampaign campaign;
    private Activity currentActivity;
    /**
     * Raw display size in pixels, read in show(); used to snap the ball to an edge and to test for
     * the close strip.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set once a drag passes the 10 px threshold, so ACTION_UP can tell a tap from a drag.
     */
    private boolean moving = false;
    /**
     * True while the ball's centre is over the bottom close strip; a release in this state closes
     * the ad ball.
     */
    private boolean inTrash = false;

    /**
     * Instantiates a new Emma ad ball view.
     *
     * @param emmaController the EMMAController.
     * @param currentActivity the current displayed Activity.
     * @param campaign the EMMAAdBallCampaign.
     */
    public EMMAAdBallView(final EMMAController emmaController,
                          final Activity currentActivity, final EMMAAdBallCampaign campaign) {
        // Only stores references; no child views are built and nothing is attached until show().
        super(currentActivity);
        this.emmaController = emmaController;
        this.campaign = campaign;
        this.currentActivity = currentActivity;
    }

    /**
     * Show the Interactive Ad.
     */
    public void show() {
        // check for valid activity state
        if (!EMMAUtils.isValidActivityAtRuntime(currentActivity)) {
            EMMALog.d("The adball will not be shown in a null context or in activity finished or destroyed");
            return;
        }

        // Hidden until the image load callback makes it visible, so the empty container never
        // appears on its own.
        setVisibility(View.GONE);

        // get screen dimensions
        final DisplayMetrics metrics = new DisplayMetrics();
        // Display metrics of the activity's window; widthPixels and heightPixels feed the edge
        // snapping and the close-strip test.
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Converts 66 dp and 15 dp to pixels with densityDpi/160; at 320 dpi imageSize is 132 px
        // and bottomSpace 30 px, and the int cast drops any fraction.
        imageSize = (int) ((float) 66.0 * (getResources().getDisplayMetrics().densityDpi / 160f));
        bottomSpace = (int) ((float) 15.0 * (getResources().getDisplayMetrics().densityDpi / 160f));
        // Child order sets drawing order in a FrameLayout: the close target and its backdrop go
        // first, then the image, then the web panel on top.
        addCloseAdBallView();
        addImage();
        prepareWebView();
        // Everything starts hidden; only the image load callback reveals the ball.
        setWebViewVisibility(View.GONE);

        adBallImage.setVisibility(View.GONE);

        closeAdBall.setVisibility(View.GONE);
        closeBackground.setVisibility(View.GONE);


        // load the adBallImage
        EMMAImageController.loadCropImage(currentActivity, campaign.getImageURL(),
                new EMMALoadImageInterface() {
                    @Override
                    public void onLoaded(Drawable drawable) {
                        // The load may finish after close() has nulled the children, so each
                        // reference is checked first; in that case the container stays hidden.
                        if (adBallImage != null) {
                            adBallImage.setImageDrawable(drawable);
                            adBallImage.setVisibility(View.VISIBLE);
                            setVisibility(View.VISIBLE);
                        }
                        // Resets the panel and close target to their hidden start state when the
                        // ball appears.
                        setWebViewVisibility(View.GONE);
                        if (closeAdBall != null) {
                            closeAdBall.setVisibility(View.GONE);
                            closeAdBall.clearAnimation();
                            closeBackground.setVisibility(View.GONE);
                        }
                    }
                });

        final ViewGroup contentView = (ViewGroup) currentActivity.findViewById(android.R.id.content);

        // Added at index 0 at full size; outside a LinearLayout, bringToFront lifts it above the
        // app's own content, while inside one it would move the view to the end of the stack, so
        // it is left first there.
        contentView.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!(contentView instanceof LinearLayout)) {
            bringToFront();
        }

        // registering for show in app message
        emmaController.getCampaignController().invokeShownInAppMessage(campaign);
        // Shown and impression events go out as soon as the view is attached, not when the image
        // finishes loading.
        emmaController.getCampaignController().sendImpression(communicationId, campaign);
        EMMALog.d("Showing adball with url:" + campaign.getCampaignUrl() + " and id " + campaign.getCampaignID());
    }

    /**
     * prepare the content view from the html url
     */
    private void prepareWebView() {
        // Vertical stack from the top: a tap area for closing, a small arrow, a 3 px separator,
        // then the web view filling the remaining height.
        webViewLayout = new LinearLayout(currentActivity);
        webViewLayout.setOrientation(LinearLayout.VERTICAL);

        // the close area on webview upper part
        View closeArea = new View(currentActivity);
        closeArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping above the page collapses the panel and moves the ball back to its saved
                // spot.
                closeContent();
            }
        });

        // Tap area height is ball size plus status bar plus bottomSpace / 3 * 2 in integer math;
        // bottomSpace 30 adds 20 px, and 31 also adds 20 because 31/3 is 10.
        webViewLayout.addView(closeArea, ViewGroup.LayoutParams.MATCH_PARENT, imageSize +
                emmaController.getAppController().getStatusBarHeight() + bottomSpace / 3 * 2);

        ArrowView arrowView = new ArrowView(currentActivity);
        // Arrow strip is a fifth of the ball's size, e.g. 26 px for imageSize 132.
        webViewLayout.addView(arrowView, ViewGroup.LayoutParams.MATCH_PARENT, imageSize / 5);

        // a little gray line on top of the webview
        View separator = new View(currentActivity);
        separator.setBackgroundColor(0xFFDDDDDD);

        // add separator to layout
        webViewLayout.addView(separator, ViewGroup.LayoutParams.MATCH_PARENT, 3);

        // prepare EMMAWebView with EMMAAdBallWebViewClient - allows deep-link handling!
        adBallWebView = new EMMAWebView(currentActivity);
        // This client closes the whole ad ball when a deep link opens from the page.
        EMMAWebViewClient webViewClient = new EMMAAdBallWebViewClient(currentActivity);
        adBallWebView.setEMMAWebViewClient(webViewClient);

        // the webview
        webViewLayout.addView(adBallWebView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // add layout to EMMAAdBallView
        addView(webViewLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Find a view to switch into close Ad Ball Panel
     */
    private void addCloseAdBallView() {
        closeAdBall = new TextView(currentActivity);

        final String close = "x";
        closeAdBall.setText(close);

        closeAdBall.setTypeface(Typeface.SANS_SERIF);
        closeAdBall.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 28.0);
        closeAdBall.setTextColor(Color.BLACK);
        closeAdBall.setGravity(Gravity.CENTER);

        // init 1 mean normal version, 0 mean prepared to hover version
        // so its a binary switch
        closeAdBall.setTag(1);

        int[] grad_colors = new int[]{
                0xDDEEEEEE,
                0xDDEEEEEE,
                0xEEFFFFFF
        };

        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, grad_colors);
        // A corner radius of imageSize/2 on an imageSize square turns the background into a
        // circle.
        grad.setCornerRadius(imageSize / 2);

        // circle layout
        setDrawableAsBackground(grad);

        // the background view for the close button
        closeBackground = new View(currentActivity);
        int[] grad_colors_background = new int[]{
                0x66000000,
                0x33000000,
                0x00000000
        };
        GradientDrawable gradBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, grad_colors_background);
        gradBackground.setCornerRadius(0f);

        // setBackground exists from API 16; older releases fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeBackground.setBackground(gradBackground);
        } else {
            closeBackground.setBackgroundDrawable(gradBackground);
        }

        closeParams = new FrameLayout.LayoutParams(imageSize, imageSize,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Close target sits 2 x bottomSpace above the bottom edge inside a backdrop strip
        // imageSize + 4 x bottomSpace tall; at 320 dpi that is a 132 px circle 60 px up inside a
        // 252 px strip.
        closeParams.bottomMargin = bottomSpace * 2;

        // The strip's measured height is what the touch listener compares the ball's centre
        // against to decide it is over the close area.
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageSize + bottomSpace * 4, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(closeBackground, backgroundParams);
        // close view
        addView(closeAdBall, closeParams);
    }

    /**
     * Add the image of the adBallImage to this view
     * we need this for animations etc.
     */
    private void addImage() {
        // Only the image carries the touch listener, so taps and drags start on the ball itself,
        // not on the full-screen container.
        adBallImage = new ImageView(currentActivity);
        adBallImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // set entire view touch listener
        adBallImage.setOnTouchListener(new AdBallTouchListener());
        // position from the campaign location
        LayoutParams params = new LayoutParams(imageSize, imageSize, getGravityForLocation(campaign));
        // The status bar height as top margin keeps a top-aligned ball below it; gravity comes
        // from the campaign's location codes.
        params.topMargin = emmaController.getAppController().getStatusBarHeight();
        addView(adBallImage, params);
    }

    /**
     * Close content view and return to default adBallImage view
     */
    private void closeContent() {
        // Translates the ball by the difference between its current and saved position, then hides
        // the panel as INVISIBLE, which keeps its layout.
        showingContent = false;

        adBallImage.animate().translationXBy(lastXPos - adBallImage.getX());
        adBallImage.animate().translationYBy(lastYPos - adBallImage.getY());
        // hide webview
        setWebViewVisibility(View.INVISIBLE);
    }

    /**
     * Show the content view (show the html page)
     * @param view The instance of the adBall view
     */
    private void showContent(View view) {
        //if url is webview
        if (EMMAUrlUtils.isWebAddress(campaign.getCampaignUrl())) {
            // Web addresses open inline: the ball's position is saved and the page loads under it;
            // any other URL goes to EMMALinkController and the ad ball closes at once.
            showingContent = true;
            lastXPos = view.getX();
            lastYPos = view.getY();

            // Moves the ball to the horizontal centre: a 1080 px screen and a 132 px ball give x =
            // 474.
            view.animate().translationXBy((screenWidth - imageSize) / 2 - view.getX());
            // Target y is a third of bottomSpace below the status bar, which places the ball
            // inside the tap area above the arrow.
            view.animate().translationYBy(bottomSpace / 3 + emmaController.getAppController().getStatusBarHeight() - view.getY());

            // update webView
            adBallWebView.update(campaign.getCampaignUrl(), true);
            setWebViewVisibility(View.VISIBLE);
        } else {
            // open
            EMMALinkController emmaLinkController = new EMMALinkController(getContext());
            // execute open action
            emmaLinkController.execute(campaign.getCampaignUrl());
            // close
            close();
        }
    }

    /**
     * Close the adBall View
     */
    public void close() {

        // Teardown order: hide, detach from the activity content, remove and null each child, then
        // report the close; the nulled fields are what the checks in the image callback and
        // setWebViewVisibility test.
        setVisibility(View.GONE);

        // remove adBall
        final ViewGroup currentActivityRootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);

        // Looks up the same content root that show() attached the view to.
        if (currentActivityRootView != null)
            currentActivityRootView.removeView(this);

        if (this.adBallImage != null)
            this.removeView(this.adBallImage);
        if (this.closeAdBall != null)
            this.removeView(this.closeAdBall);
        if (this.closeBackground != null)
            this.removeView(this.closeBackground);

        if (this.webViewLayout != null)
            this.removeView(this.webViewLayout);

        this.adBallImage = null;
        this.closeAdBall = null;
        this.closeBackground = null;

        this.webViewLayout = null;

        // Drops any child still attached, such as the web view, which has no separate removal.
        removeAllViews();

        // registering for close in app message
        emmaController.getCampaignController().invokeCloseInAppMessage(campaign);

    }

    /**
     * Method to set the visibility of the webView and all its content view
     * @param visibility The constant for the visibility View.VISIBLE / View.INVISIBLE / View.GONE
     */
    private void setWebViewVisibility(int visibility) {
        // Children get the same visibility as the layout so the dark backing and page show and
        // hide together; with no panel built, only the image, if present, is hidden.
        if (webViewLayout != null) {
            webViewLayout.setVisibility(visibility);
            for (int i = 0; i < webViewLayout.getChildCount(); i++) {
                // hide all children for correct background cut out,
                webViewLayout.getChildAt(i).setVisibility(visibility);
            }
            if (visibility == View.VISIBLE) {
                // The panel was added after the image and would otherwise cover the ball.
                adBallImage.bringToFront();
                // dark background
                webViewLayout.setBackgroundColor(0xAA000000);
            } else {
                webViewLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            if (adBallImage != null) {
                adBallImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to set the switching between different View.TAG in the closeAdBall view.
     * @param hover boolean of the action TOUCH DOWN / TOUCH UP
     * @param cornerRadius the corner radius
     */
    private void setCloseButtonShape(boolean hover, int cornerRadius) {
        // The tag records the current look (1 normal, 0 hover), so the 200 ms scale plays only on
        // a real change: 1 to 0 grows to 110%, 0 to 1 shrinks to 90%, both held by setFillAfter;
        // repeated calls with the same state only restyle the background.
        int tag = (Integer) closeAdBall.getTag();

        // hover down
        if (hover) {
            if (tag == 1) {
                Animation scale = new ScaleAnimation(1.f, 1.1f, 1.f, 1.1f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setFillAfter(true);
                scale.setDuration(200);
                closeAdBall.startAnimation(scale);
            }

            closeAdBall.setTag(0);
            closeAdBall.setTextColor(Color.WHITE);

            // circle gradient hover
            int[] grad_colors = new int[]{
                    0xFF000000,
                    0xAA000000,
                    0x66000000
            };
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, grad_colors);
            grad.setCornerRadius(cornerRadius);

            setDrawableAsBackground(grad);

            // hover up
        } else {
            if (tag == 0) {
                Animation scale = new ScaleAnimation(1.f, 0.9f, 1.f, 0.9f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setFillAfter(true);
                scale.setDuration(200);
                closeAdBall.startAnimation(scale);
            }

            closeAdBall.setTag(1);
            closeAdBall.setTextColor(Color.BLACK);

            int[] grad_colors = new int[]{
                    0xBBFFFFFF,
                    0xDDFFFFFF,
                    0xFFFFFFFF
            };
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, grad_colors);
            grad.setCornerRadius(cornerRadius);

            setDrawableAsBackground(grad);
        }
    }

    /**
     * Method to assign a certain View background drawable depend on the version
     * @param drawable the certain drawable for assigned
     */
    private void setDrawableAsBackground(Drawable drawable) {
        // Applies only to closeAdBall; API 16 and later use setBackground, older releases
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeAdBall.setBackground(drawable);
        } else {
            closeAdBall.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Method to get gravity param for each certain adBall communication.
     * @param adBallCampaign the communication instance
     * @return the assigned value.
     */
    private int getGravityForLocation(final EMMAAdBallCampaign adBallCampaign) {
        // Horizontal code 1 means right and any other value left; vertical 0 is top, 2 bottom, any
        // other value centre. Horizontal 1 with vertical 2 gives RIGHT | BOTTOM.
        int gravity = 0;
        int horizontalLocation = adBallCampaign.getHorizontalLocation();
        //Horizontal position
        switch (horizontalLocation) {
            case 0:
                gravity = Gravity.LEFT;
                break;
            case 1:
                gravity = Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.LEFT;
        }
        //Vertical position
        int verticalLocation = adBallCampaign.getVerticalLocation();
        switch (verticalLocation) {
            case 0:
                gravity = gravity | Gravity.TOP;
                break;
            case 1:
                gravity = gravity | Gravity.CENTER_VERTICAL;
                break;
            case 2:
                gravity = gravity | Gravity.BOTTOM;
                break;
            default:
                gravity = gravity | Gravity.CENTER_VERTICAL;
        }
        return gravity;
    }

    /**
     * Method to close adBall View with animation
     * @param adBallPicture The adBall Image view
     */
    private void closeAdBallWithAnimation(final View adBallPicture) {

        // Moves the ball onto the close target by translating by the offset between their
        // positions plus half the absolute width difference, which is zero when the target keeps
        // its imageSize width; close() runs in onAnimationEnd.
        int sizeDifference = closeAdBall.getWidth() - imageSize;
        if (sizeDifference < 0)
            sizeDifference *= -1;

        adBallPicture.animate().translationXBy(closeAdBall.getX() + sizeDifference / 2 - adBallPicture.getX())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        close();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

        // Issued on the same view animator as the X move, so both translations run together under
        // the listener set above.
        adBallPicture.animate().translationYBy(closeAdBall.getY() + sizeDifference / 2 - adBallPicture.getY());
    }

    /**
     * @class AdBallTouchListener for handling adBall image view attach
     */
    private class AdBallTouchListener implements OnTouchListener {

        private int initialX;
        private int initialY;

        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                // Stores the ball's position in its parent and the raw touch point; MOVE places
                // the ball by the finger's offset from these.
                case MotionEvent.ACTION_DOWN:

                    // Remember the initial position, in the parent's coordinates as setX/setY take.
                    initialX = (int) view.getX();
                    initialY = (int) view.getY();

                    // Get the touch location
                    initialTouchX = motionEvent.getRawX();
                    initialTouchY = motionEvent.getRawY();

                    // A press shows the close target and backdrop straight away; a press while the
                    // page is open hides the panel.
                    closeAdBall.setVisibility(VISIBLE);
                    closeBackground.setVisibility(View.VISIBLE);

                    if (showingContent) {
                        setWebViewVisibility(View.INVISIBLE);
                    }
                    // Reset so a press that never travels past the threshold counts as a tap.
                    moving = false;

                    return true;
                case MotionEvent.ACTION_UP:

                    // When released over the close strip the target stays visible, so the closing
                    // animation can land on it.
                    if (!inTrash) {
                        closeAdBall.setVisibility(View.INVISIBLE);
                        closeAdBall.clearAnimation();
                        closeBackground.setVisibility(View.INVISIBLE);
                    }

                    // showingContent still true means no drag cleared it, so this tap collapses
                    // the panel; otherwise a tap sends a click and opens content, a drag into the
                    // strip closes the ball, and any other drag snaps to the nearer side.
                    if (showingContent) {
                        closeContent();
                    } else {
                        if (!moving) {
                            emmaController.getCampaignController().sendClick(communicationId, campaign);
                            showContent(view);
                        } else {
                            if (inTrash) {
                                closeAdBallWithAnimation(view);
                            } else {
                                float X = view.getX();
                                // Snaps to the nearer side: with a 1080 px screen and a 132 px
                                // ball the midpoint is 474, so a ball at x 600 moves by 1080 - 132
                                // - 600 = 348 to sit flush right, and one at x 300 moves by -300
                                // to the left edge.
                                int halfDiffBetweenView = (screenWidth - imageSize) / 2;
                                float toMove;
                                if (X <= halfDiffBetweenView) {
                                    // move left
                                    toMove = -X;
                                } else {
                                    //move right
                                    toMove = screenWidth - imageSize - X;
                                }
                                view.animate().translationXBy(toMove);
                            }
                        }
                    }
                    moving = false;
                    return true;
                case MotionEvent.ACTION_MOVE:

                    // Calculate the X and Y coordinates of the view.
                    float x = motionEvent.getRawX();
                    float y = motionEvent.getRawY();

                    // Travel is measured in raw screen coordinates, which do not shift as the ball
                    // moves, so the offset from the press point stays stable.
                    float moveX = x - initialTouchX;
                    float moveY = y - initialTouchY;

                    int newX = (int) (initialX + moveX);
                    int newY = (int) (initialY + moveY);

                    // The ball follows the finger even below the threshold; only the moving flag
                    // waits for it.
                    view.setX(newX);
                    view.setY(newY);

                    // Threshold uses summed absolute travel: 6 px right and 5 px down give 11 and
                    // count as a drag, while 5 and 5 give 10 and do not.
                    if ((Math.abs(moveX) + Math.abs(moveY)) > 10) {
                        moving = true;

                        // Over the strip when the ball's centre is below screenHeight minus the
                        // strip height: screen 1920, strip 252, ball 132 at y 1620 gives 1620 + 66
                        // = 1686 > 1668, so it is in the close area.
                        if (view.getY() + imageSize / 2 > screenHeight - closeBackground.getHeight()) {
                            inTrash = true;
                            // Hover radius is half of 1.3 x the ball: (int) (132 x 1.3) is 171, so
                            // the radius is 85.
                            int radius = (int) (imageSize * 1.3f);
                            setCloseButtonShape(true, radius / 2);

                            // Reapplies closeParams to request a new layout pass for the restyled
                            // target.
                            updateViewLayout(closeAdBall, closeParams);
                        } else {
                            // Leaving the strip restores the normal look once, on the transition
                            // out.
                            if (inTrash) {
                                inTrash = false;
                                setCloseButtonShape(false, imageSize / 2);

                                updateViewLayout(closeAdBall, closeParams);
                            }
                        }
                        // Any real drag, even one that began with the page open, sends the release
                        // down the drag path.
                        showingContent = false;
                    }
                    return true;
                // Other actions, ACTION_CANCEL included, return false and change no state.
                default:
                    return false;
            }
        }
    }

    /**
     * @class EMMAAdBallWebViewClient for handling deep-links inside adball content view
     */
    private class EMMAAdBallWebViewClient extends EMMAWebViewClient {

        EMMAAdBallWebViewClient(Context context) {
            super(context);
        }

        /**
         * A deep link opened from the page removes the whole ad ball, not just the panel.
         */
        @Override
        public void onDeepLinkOpened() {
            close();
        }
    }

    /**
     * Draws a filled triangle pointing up from the top centre with a base twice the view height,
     * e.g. a 52 px base for a 26 px tall view, in the separator's colour so it joins the line
     * below.
     */
    public class ArrowView extends View {


        private Paint paint = new Paint();
        private Path path = new Path();

        public ArrowView(Context context) {
            super(context);
            paint.setColor(0xFFDDDDDD);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            path.moveTo(width / 2, 0);
            path.lineTo(width / 2 + height, height);
            path.lineTo(width / 2 - height, height);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

}
