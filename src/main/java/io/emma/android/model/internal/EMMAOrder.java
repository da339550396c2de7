/*
 * Order model that is turned into a key/value map for sending. The constructor stores the total as
 * text and defaults the currency, and addProduct appends EMMAProduct entries. toMap nests the
 * products as a JSON array and the extras as a JSON object.
 */
package io.emma.android.model.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMMAOrder {

    private String orderId;
    private String customerId;
    private String totalPrice;
    private String coupon;
    private Map<String,String> extras;
    private String currency;
    private ArrayList<EMMAProduct> products;
    public EMMAOrder(String orderId, String customerId, float totalPrice, String currency, String cupon, Map<String,String> extras) {
        this.orderId = orderId;
        this.customerId = customerId;
        // Float.toString gives the text form; for example, 19.5f becomes "19.5" and 20f becomes
        // "20.0".
        this.totalPrice = Float.toString(totalPrice);
        this.coupon = cupon;
        this.extras = extras;
        this.currency = currency;

        // Only the constructor applies the "EUR" default; setCurrency stores whatever it is given.
        if (this.currency == null) this.currency = "EUR";
        this.products = new ArrayList<EMMAProduct>();
    }

    /**
     * Quantity comes before price in this method, while EMMAProduct takes price before quantity,
     * so the call below swaps them to match.
     */
    public void addProduct(String productId, String productname, float quantity, float price, Map<String,String> extras) {
        products.add(new EMMAProduct(productId,productname,price,quantity,extras));
    }

    public void setCurrency(String currencyCode) {
        this.currency = currencyCode;
    }

    public Map<String,Object> toMap() {
        ArrayList<JSONObject> arrayProducts = new ArrayList<JSONObject>();
        for (EMMAProduct product: products) {
            arrayProducts.add(new JSONObject(product.toMap()));
        }
        Map<String,Object> orderMap = new HashMap<String, Object>();
        // orderid, price, the currency and products are always put. customerid, cupon and extras
        // are put only when non-null.
        orderMap.put("orderid",orderId);

        if (this.customerId != null) orderMap.put("customerid",this.customerId);

        orderMap.put("price",totalPrice);
        orderMap.put("emma_currency_code",currency);
        orderMap.put("products",new JSONArray(arrayProducts));
        if (this.coupon != null) orderMap.put("cupon",this.coupon);


        if (extras != null) {
            orderMap.put("extras",new JSONObject(extras));
        }

        return orderMap;
    }
}
