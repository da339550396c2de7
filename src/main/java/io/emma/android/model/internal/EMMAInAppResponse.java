/*
 * Plain data holder for an in-app message response that Gson fills from JSON. @SerializedName maps
 * the server's keys (such as "URL" and the "emma_" keys) onto these fields, and fields without the
 * annotation use their own names. EMMAStartViewCampaign and EMMAStripCampaign read it in their
 * fromResponse factories.
 */
package io.emma.android.model.internal;

import com.google.gson.annotations.SerializedName;

import io.emma.android.model.EMMACoupon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EMMAInAppResponse {
    /**
     * The id is kept as text; the campaign factories parse it with Integer.valueOf.
     */
    public String id;
    public String type;
    public int times = 0;
    public String action;

    @SerializedName("URL")
    public String url;

    public Map<String, String> params;
    @SerializedName("emma_position")
    public int position;
    @SerializedName("emma_show_on")
    public int showOn;
    @SerializedName("emma_shown_time")
    public int showTime;

    @SerializedName("vertical_location")
    public int verticalLocation;
    @SerializedName("horizontal_location")
    public int horizontalLocation;

    /**
     * The campaign factories treat 1 as closable and any other value as not closable.
     */
    public int canClose;

    /**
     * Initialised so a response without coupons gives an empty list.
     */
    public List<EMMACoupon> coupons = new ArrayList<>();
    /**
     * -1 is the value held when the response sets no count.
     */
    public int validRedeems = -1;

    @SerializedName("emma_message")
    public String message;
    @SerializedName("emma_background_color")
    public String backgrounColor;
    @SerializedName("emma_text_color")
    public String textColor;

    @SerializedName("emma_url_banner_sp")
    public String bannerUrl;

    @SerializedName("emma_banner_max")
    public int bannerMax;

    @SerializedName("emma_banner_time")
    public int bannerTime;

    @SerializedName("IMAGE_URL")
    public String imageUrL;

}
