/*
 * Gson target for a campaign rule. It holds the general id, type, params, location and link
 * values, along with the strip and banner settings.
 */
package io.emma.android.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class EMMARuleResponse {

    /**
     * Boxed fields stay null when their key is absent, while the two int location fields default
     * to 0.
     */
    public Integer id;
    public String type;
    /**
     * Starts as an empty map, so code that builds the response directly still gets a usable params
     * object.
     */
    public Map<String, String> params = new HashMap<String, String>();

    @SerializedName("horizontal_location")
    public int horizontalLocation;
    @SerializedName("vertical_location")
    public int verticalLocation;
    @SerializedName("IMAGE_URL")
    public String imageUrl;
    @SerializedName("URL")
    public String url;

    //Strip custom values
    public Long emma_shown_time;

    public Integer emma_position;
    public Integer emma_show_on;
    public Integer times;
    public Integer emma_banner_time;
    public Integer emma_banner_max;
    public Integer canClose;
    public String emma_url_banner_sp;
    public String emma_url_banner_tb;


    public String emma_message;
    public String emma_text_color;
    public String emma_background_color;

    /**
     * Multiplies the stored value by 1000, so 5 gives 5000. emma_shown_time must be set, because
     * unboxing a null throws NullPointerException.
     */
    public Long getStripShownTime() {
        return emma_shown_time * 1000L;
    }
}
