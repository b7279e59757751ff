/*
 * Base for services that receive install-session results. unWatch logs the session id with its
 * message, or "success" when the message is null, and onBind returns null so the service cannot be
 * bound.
 */
package io.talmelio.arc.policymanager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

abstract class ServiceWithNotification extends Service {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    void unWatch(int sessionId, String message) {
        Log.d("ServiceWithNotification", "session:" + sessionId + " " + (message == null ? "success" : message));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
