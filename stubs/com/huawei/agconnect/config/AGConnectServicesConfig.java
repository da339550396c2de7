// Stand-in for Huawei AppGallery Connect's config, which is not served to this build. Like the real
// one it reads the app's assets/agconnect-services.json; a path such as "client/app_id" walks its
// objects. Gives null when the file or the value is missing.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class AGConnectServicesConfig {

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    public String getString(String path) {
        try (InputStream in = context.getAssets().open("agconnect-services.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject node = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                node = node.getJSONObject(keys[i]);
            }
            return node.optString(keys[keys.length - 1], null);
        } catch (Exception e) {
            return null;
        }
    }
}
