/*
 * One order line, converted to a map with price and quantity as text plus optional extras as a
 * JSON object. EMMAOrder.toMap wraps each resulting map in a JSONObject.
 */
package io.emma.android.model.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EMMAProduct {

    private String productId;
    private String productName;
    private String price;
    private String qty;
    private Map<String,String> extras;

    public EMMAProduct(String productId, String productname, float price, float quantity, Map<String,String> extras) {
        this.productId = productId;
        this.productName = productname;
        // Example: a price of 2.5f and a quantity of 3f are stored as "2.5" and "3.0".
        this.price = Float.toString(price);
        this.qty = Float.toString(quantity);
        this.extras = extras;
    }

    public Map<String,Object> toMap(){
        Map<String,Object> productMap = new HashMap<String, Object>();
        productMap.put("product_name",productName);
        productMap.put("product_id",productId);
        productMap.put("quantity",qty);
        productMap.put("price",price);

        // Without extras the key is left out entirely rather than sent empty.
        if (extras != null) {
            productMap.put("extras",new JSONObject(extras));
        }

        return productMap;
    }
}
