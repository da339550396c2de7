package io.emma.android.interfaces;

import org.json.JSONObject;

/**
 * Implemented by the current activity to receive the user's info and internal id.
 */
public interface EMMAUserInfoInterface {

    void OnGetUserInfo(JSONObject userInfo);

    void OnGetUserID(int id);
}
