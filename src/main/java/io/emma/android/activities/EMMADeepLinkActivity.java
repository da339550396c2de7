package io.emma.android.activities;

import android.app.Activity;
import android.os.Bundle;

import io.emma.android.controllers.EMMALinkController;

/**
 * Entry point for opened links (deep links and powlinks): hands the link to the link controller
 * and closes.
 */
public class EMMADeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EMMALinkController.handleLink(getApplicationContext(), getIntent().getData());
        finish();
    }
}
