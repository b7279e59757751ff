/*
 * Checks under Robolectric how the app's entry points hand work to PolicyService: the boot
 * receiver, the policy receiver, a package-added broadcast sent after the service has run, and the
 * device admin receiver's manifest declaration. Each test prepares the host with Host.reset, which
 * makes the admin device owner unless told otherwise. Results are read from the application's
 * shadow: the next started service and the broadcasts sent so far.
 */
package io.talmelio.arc.policymanager

import android.app.admin.DeviceAdminInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import io.talmelio.arc.policymanager.Host.admin
import io.talmelio.arc.policymanager.Host.app
import io.talmelio.arc.policymanager.Host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    /**
     * The action the boot receiver broadcasts to ask for a policy refresh; broadcasts are matched
     * on this action alone.
     */
    private val refresh = "io.talmelio.arc.policy.action.REQUEST_REFRESH"

    @Test
    fun bootStartsServiceAndAsksForRefreshOnlyAsDeviceOwner() {
        // With deviceOwner = false the admin is not owner, so the boot intent must neither start
        // the service nor send the refresh broadcast.
        Host.reset(deviceOwner = false)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == refresh })

        // The default reset makes the admin device owner, so the same boot intent must now start
        // PolicyService with the boot action kept, and also broadcast the refresh.
        Host.reset()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.action)
        assertEquals(PolicyService::class.java.name, started.component!!.className)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == refresh })
    }

    @Test
    fun receiversForwardToService() {
        // The policy JSON travels as the intent's data URI, so the forwarded intent must keep both
        // the action and the exact data string.
        PolicyReceiver().onReceive(app, Intent(Host.APPLY_POLICY, Uri.parse("{}")))
        val forwarded = shadowOf(app).nextStartedService
        assertEquals(Host.APPLY_POLICY, forwarded.action)
        assertEquals("{}", forwarded.dataString)
        assertEquals(PolicyService::class.java.name, forwarded.component!!.className)

        Host.reset()
        // The service is started first, and its own start is then cleared from the list, so the
        // next started service read below is the one the package-added broadcast caused.
        start(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.a.app")))
        // Broadcast delivery is queued on the main looper; idling it runs the receiver before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle()
        val added = shadowOf(app).nextStartedService
        assertEquals(Intent.ACTION_PACKAGE_ADDED, added.action)
        assertEquals("package:com.a.app", added.dataString)
        assertEquals(PolicyService::class.java.name, added.component!!.className)
    }

    @Test
    fun deviceAdminIsDeclared() {
        // GET_META_DATA loads the receiver's meta-data, which DeviceAdminInfo parses; its
        // constructor throws if the admin declaration cannot be read, so building it is part of
        // the check.
        val receiver = app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission)
        assertEquals(admin, DeviceAdminInfo(app, ResolveInfo().apply { activityInfo = receiver }).component)
    }
}
