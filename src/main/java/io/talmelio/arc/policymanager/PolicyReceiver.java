/*
 * Logs each received broadcast's action and forwards the intent to PolicyService with its action
 * and extras.
 */
package io.talmelio.arc.policymanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PolicyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("PolicyManagerReceiver", "received " + intent.getAction());
    // Setting the component makes the intent explicit for the service.
    intent.setComponent(new ComponentName(context, PolicyService.class));
    context.startService(intent);
  }
}
