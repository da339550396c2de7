// Stand-in for Firebase Cloud Messaging, which is not served to this build. The push token is a
// random UUID made once per install and kept in this stand-in's SharedPreferences of the running
// application, so the same token comes back until the app's data is cleared. getInstance and
// getToken are public, as the library also finds them by reflection.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            // Like the real one, it reaches the app without being handed a context.
            SharedPreferences prefs = ActivityThread.currentApplication()
                    .getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return new Task<>(token);
        }
    }
}
