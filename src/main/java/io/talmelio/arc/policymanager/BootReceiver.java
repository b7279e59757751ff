/*
 * On boot, when this app is the device owner, hands the boot intent to PolicyService and
 * broadcasts a refresh request; otherwise it only logs.
 */
package io.talmelio.arc.policymanager;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent boot) {
    DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    if (dpm != null && dpm.isDeviceOwnerApp(context.getPackageName())) {
      // Retargets the received intent, so PolicyService sees the original boot action.
      boot.setComponent(new ComponentName(context, PolicyService.class));
      context.startService(boot);
      context.sendBroadcast(new Intent("io.talmelio.arc.policy.action.REQUEST_REFRESH"));
    } else {
      Log.i("PolicyManagerBoot", "Not device owner; skipping policy service start.");
    }
  }
}
