/*
 * Turns an in-app response into an EMMAInAppResponse in one of three shapes. A bare number becomes
 * the count of valid redeems. A JSON array becomes a list of coupons with type "coupon". Any other
 * element is mapped field by field by Gson. Dates in coupons and responses are read as yyyy-MM-dd
 * HH:mm:ss.
 */
package io.emma.android.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.emma.android.model.EMMACoupon;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.utils.EMMAUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class InAppResponseAdapter implements JsonDeserializer<EMMAInAppResponse> {
    public EMMAInAppResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String jsonString = json.toString();
        // Quotes are stripped so that a number sent as a JSON string, such as "3", is treated the
        // same as the bare number 3.
        jsonString = jsonString.replace("\"", "");

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        if (EMMAUtils.isNumeric(jsonString)) {
            EMMAInAppResponse inAppResponse = new EMMAInAppResponse();
            inAppResponse.validRedeems = Integer.valueOf(jsonString);
            return inAppResponse;
        }

        if (json instanceof JsonArray) {
            Iterator jsonContent = ((JsonArray)json).iterator();
            List<EMMACoupon> coupons = new ArrayList<>();

            while(jsonContent.hasNext()) {
                JsonElement jsonItem = (JsonElement)jsonContent.next();
                // Each array element is mapped to a coupon on its own, and the coupons keep their
                // order.
                EMMACoupon coupon = gson.fromJson(jsonItem, EMMACoupon.class);
                coupons.add(coupon);
            }

            EMMAInAppResponse couponResponse = new EMMAInAppResponse();
            couponResponse.coupons = coupons;
            // Set here because the array form carries no type field of its own.
            couponResponse.type = "coupon";
            return couponResponse;
        } else {
            return gson.fromJson(json, EMMAInAppResponse.class);
        }
    }
}
