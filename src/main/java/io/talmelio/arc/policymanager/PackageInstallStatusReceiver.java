/*
 * Forwards package added and removed broadcasts to PolicyService through a receiver registered at
 * runtime. The static register and unregister methods are synchronized and keep sInstance as the
 * single registration. A repeated registration does nothing until unregistration clears it.
 */
package io.talmelio.arc.policymanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * This receiver is triggered when a package is added or removed.
 */
public class PackageInstallStatusReceiver extends BroadcastReceiver {
    private static PackageInstallStatusReceiver sInstance;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PolicyManagerReceiver", intent.toString());
        // The broadcast is resent as a service intent, keeping its action and package data.
        intent.setComponent(new ComponentName(context, PolicyService.class));
        context.startService(intent);
    }

    private PackageInstallStatusReceiver register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
        return this;
    }

    static synchronized void registerPackageInstallStatusReceiver(Context context) {
        if (null == sInstance) {
            sInstance = new PackageInstallStatusReceiver().register(context);
        }
    }

    static synchronized void unregisterPackageInstallStatusReceiver(Context context) {
        if (null != sInstance) {
            context.unregisterReceiver(sInstance);
            sInstance = null;
        }
    }
}
