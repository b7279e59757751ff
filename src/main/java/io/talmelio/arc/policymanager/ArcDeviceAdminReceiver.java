/*
 * Declares a device admin receiver that keeps every default callback.
 */
package io.talmelio.arc.policymanager;

import android.app.admin.DeviceAdminReceiver;

public class ArcDeviceAdminReceiver extends DeviceAdminReceiver {
}
