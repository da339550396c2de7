// Stand-in for Firebase instance id, which is not served to this build: the result holding the
// push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
