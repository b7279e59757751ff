package io.talmelio.arc.policymanager

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.net.Uri
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Sets the Robolectric host up as a device would be, and starts PolicyService as Android does. */
object Host {
    const val APPLY_POLICY = "io.talmelio.arc.ArcGateway.action.APPLY_POLICY"
    const val CAMERA = "android.permission.CAMERA"
    val app get() = RuntimeEnvironment.getApplication()
    val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)!!
    val admin get() = ComponentName(app, ArcDeviceAdminReceiver::class.java)

    /** Each test has a new Application; the receiver's registration must not outlive the last one. */
    fun reset(deviceOwner: Boolean = true) {
        PackageInstallStatusReceiver::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        if (deviceOwner) shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply { name = CAMERA })
    }

    fun install(pkg: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        requestedPermissions = arrayOf(CAMERA, "com.example.permission.OWN")
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            sourceDir = if (flags and ApplicationInfo.FLAG_SYSTEM != 0) "/system/app/$pkg.apk" else "/data/app/$pkg.apk"
            this.flags = flags
        }
    })

    fun entry(pkg: String, installType: String, permission: String = "PROMPT", url: String? = null) =
        """{"packageName":"$pkg","installType":"$installType","defaultPermissionPolicy":"$permission"""" +
            (url?.let { ""","downloadUrl":"$it"""" } ?: "") + "}"

    fun policy(vararg entries: String) = Intent(APPLY_POLICY).setData(Uri.parse("""{"applications":[${entries.joinToString(",")}]}"""))

    /**
     * Calls onStartCommand as Android does: the controller's own startCommand would also run what
     * waits on the main looper, such as a finished install session.
     */
    fun start(intent: Intent): ServiceController<PolicyService> =
        Robolectric.buildService(PolicyService::class.java, intent).create().apply { send(intent) }

    fun ServiceController<PolicyService>.send(intent: Intent) = apply { get().onStartCommand(intent, 0, 1); await(get()) }

    /** Waits for the service's single policy thread to finish what it was given. */
    fun await(service: PolicyService) {
        (field(service, "mPolicyExecutor") as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
    }

    fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    fun waitUntil(condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!condition() && System.nanoTime() < end) Thread.sleep(20)
        assertTrue("timed out", condition())
    }

    fun enabledState(pkg: String) = app.packageManager.getApplicationEnabledSetting(pkg)
    fun uninstallBlocked(pkg: String) = dpm.isUninstallBlocked(admin, pkg)
    fun grantState(pkg: String) = dpm.getPermissionGrantState(admin, pkg, CAMERA)
    /** The stored policy that answers for pkg, as "name installType permissionPolicy". */
    fun storedPolicy(pkg: String) = PolicyDbHelper(app).use { db -> db.getPolicy(pkg)?.let { "${it.packageName} ${it.installType} ${it.permissionPolicy}" } }
}
