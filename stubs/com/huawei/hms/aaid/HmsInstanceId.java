// Stand-in for Huawei Push Kit's instance id, which is not served to this build. The push token is a
// random UUID made once per install and kept in this stand-in's SharedPreferences, so the same
// token comes back until the app's data is cleared.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("hms_instance_id_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return token;
        }
    }
}
