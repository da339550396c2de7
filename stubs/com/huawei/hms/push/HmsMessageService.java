// Stand-in for Huawei Push Kit, which is not served to this build: the service base class whose
// callbacks the library's push service overrides. Nothing delivers pushes here; a test or the host
// calls the callbacks with a RemoteMessage it builds.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
