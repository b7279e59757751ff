/*
 * Runs PolicyService end to end on a Robolectric device where the app's admin is device owner and
 * CAMERA is a known permission. Each test installs fake packages, starts or messages the service
 * through Host.start and send, which wait for the policy thread, and then reads enabled state,
 * uninstall block, CAMERA grant state, notifications, POLICY_APPLIED broadcasts and the stored
 * policy rows. Together they fix how each install type maps to device changes, how patterns and
 * exact names combine, what happens to packages dropped from a later policy or installed later,
 * and which bad inputs leave everything as it was.
 */
package io.talmelio.arc.policymanager

import android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT
import android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
import android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.net.Uri
import io.talmelio.arc.policymanager.Host.CAMERA
import io.talmelio.arc.policymanager.Host.admin
import io.talmelio.arc.policymanager.Host.app
import io.talmelio.arc.policymanager.Host.dpm
import io.talmelio.arc.policymanager.Host.enabledState
import io.talmelio.arc.policymanager.Host.entry
import io.talmelio.arc.policymanager.Host.grantState
import io.talmelio.arc.policymanager.Host.install
import io.talmelio.arc.policymanager.Host.policy
import io.talmelio.arc.policymanager.Host.send
import io.talmelio.arc.policymanager.Host.start
import io.talmelio.arc.policymanager.Host.storedPolicy
import io.talmelio.arc.policymanager.Host.uninstallBlocked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyServiceTest {
    @Before
    fun setUp() = Host.reset()

    /**
     * Package names taken from the POLICY_APPLIED broadcasts; tests compare them as a set.
     */
    private fun appliedPackages() = shadowOf(app).broadcastIntents
        .filter { it.action == "io.talmelio.arc.policymanager.action.POLICY_APPLIED" }.map { it.getStringExtra("package") }

    @Test
    fun appliesEachEntryToItsInstalledApp() {
        listOf("com.a.blocked", "com.a.forced", "com.a.available").forEach { install(it) }
        // The grant is set to GRANTED beforehand, so the check below shows that PROMPT puts it
        // back to DEFAULT.
        dpm.setPermissionGrantState(admin, "com.a.available", CAMERA, PERMISSION_GRANT_STATE_GRANTED)
        start(policy(entry("com.a.blocked", "BLOCKED", "DENY"),
            entry("com.a.forced", "FORCE_INSTALLED", "GRANT", "http://localhost/forced.apk"),
            entry("com.a.available", "AVAILABLE", "PROMPT")))

        // BLOCKED disables the app, leaves uninstall allowed and denies CAMERA; FORCE_INSTALLED
        // enables it, blocks uninstall and grants; AVAILABLE enables it and leaves the grant at
        // default.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.a.blocked"))
        assertFalse(uninstallBlocked("com.a.blocked"))
        assertEquals(PERMISSION_GRANT_STATE_DENIED, grantState("com.a.blocked"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledState("com.a.forced"))
        assertTrue(uninstallBlocked("com.a.forced"))
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, grantState("com.a.forced"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledState("com.a.available"))
        assertEquals(PERMISSION_GRANT_STATE_DEFAULT, grantState("com.a.available"))
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // Only the blocked package raises a notification, titled with its name.
        assertEquals(listOf("com.a.blocked is blocked by policy"), notifications.map { it.extras.getString("android.title") })
        assertEquals(setOf("com.a.blocked", "com.a.forced", "com.a.available"), appliedPackages().toSet())
        // Each stored row keeps the entry's name, install type and permission policy.
        assertEquals("com.a.forced FORCE_INSTALLED GRANT", storedPolicy("com.a.forced"))
        assertEquals("com.a.blocked BLOCKED DENY", storedPolicy("com.a.blocked"))
    }

    @Test
    fun policyInExtraIsAppliedToo() {
        install("com.a.blocked")
        val json = """{"applications":[${entry("com.a.blocked", "BLOCKED")}]}"""
        // The same policy JSON is accepted from the POLICY_JSON extra when the intent has no data.
        start(Intent(Host.APPLY_POLICY).putExtra("io.talmelio.arc.policymanager.extra.POLICY_JSON", json))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.a.blocked"))
    }

    @Test
    fun patternsReachMatchingUserAppsAndExactNamesWin() {
        listOf("com.example.one", "com.example.two", "org.other.app").forEach { install(it) }
        // A system app (FLAG_SYSTEM with a /system/app path) is outside the reach of the *
        // pattern.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        start(policy(entry("*", "BLOCKED", "DENY"), entry("com.example.two", "AVAILABLE", "GRANT")))

        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.example.one"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("org.other.app"))
        // The exact AVAILABLE entry for com.example.two beats the * BLOCKED entry.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledState("com.example.two"))
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, grantState("com.example.two"))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, enabledState("com.example.system"))
        // The manager's own package is left alone by *, and it and the system app are missing from
        // the applied broadcasts.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, enabledState(app.packageName))
        assertEquals(setOf("com.example.one", "com.example.two", "org.other.app"), appliedPackages().toSet())
    }

    @Test
    fun packageLeftOutIsRestored() {
        install("com.a.kept"); install("com.a.dropped")
        val service = start(policy(entry("com.a.kept", "BLOCKED"), entry("com.a.dropped", "FORCE_INSTALLED", "DENY", "http://localhost/d.apk")))
        assertTrue(uninstallBlocked("com.a.dropped"))

        // The second policy leaves out com.a.dropped, so it is enabled again, uninstall is allowed
        // and its row is gone; com.a.kept reads PROMPT because entry defaults the permission to
        // PROMPT.
        service.send(policy(entry("com.a.kept", "BLOCKED")))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledState("com.a.dropped"))
        assertFalse(uninstallBlocked("com.a.dropped"))
        assertNull(storedPolicy("com.a.dropped"))
        assertEquals("com.a.kept BLOCKED PROMPT", storedPolicy("com.a.kept"))
    }

    @Test
    fun newlyInstalledAppGetsStoredPolicy() {
        // The policy is stored before the packages exist, and installing them here sends no
        // broadcast, so the package-added intents are sent to the service by hand.
        val service = start(policy(entry("com.new.*", "BLOCKED"), entry("com.new.exact", "AVAILABLE", "GRANT")))
        listOf("com.new.app", "com.new.exact", "com.new.replaced").forEach { install(it) }
        fun added(pkg: String) = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg"))

        service.send(added("com.new.app")).send(added("com.new.exact"))
            .send(added("com.new.replaced").putExtra(Intent.EXTRA_REPLACING, true))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.new.app"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledState("com.new.exact"))
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, grantState("com.new.exact"))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, enabledState("com.new.replaced"))
        // The exact AVAILABLE row is used up; the pattern now answers for that name.
        assertEquals("com.new.* BLOCKED PROMPT", storedPolicy("com.new.exact"))
    }

    @Test
    fun setsComponentState() {
        install("com.a.app")
        val component = ComponentName("com.a.app", "com.a.app.Receiver")
        // The target component comes from the pkg and cls extras and the new state from the state
        // extra.
        start(Intent("io.talmelio.arc.policymanager.action.SET_COMPONENT_STATE")
            .putExtra("pkg", "com.a.app").putExtra("cls", "com.a.app.Receiver").putExtra("state", COMPONENT_ENABLED_STATE_DISABLED))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(component))
    }

    @Test
    fun stopManagerStopsService() {
        val service = start(policy(entry("com.a.app", "BLOCKED")))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        service.send(Intent("io.talmelio.arc.policymanager.action.STOP_MANAGER"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Stopping also unregisters the package install status receiver.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is PackageInstallStatusReceiver })
    }

    @Test
    fun notDeviceOwnerEnforcesNothing() {
        // Another app is device owner, so the policy changes nothing on the device, stores
        // nothing, and the service stops itself.
        shadowOf(dpm).setDeviceOwner(ComponentName("com.other.owner", "com.other.owner.Admin"))
        install("com.a.app")
        val service = start(policy(entry("com.a.app", "BLOCKED")))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, enabledState("com.a.app"))
        assertNull(storedPolicy("com.a.app"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun badEntriesAreSkippedAndTheRestApplied() {
        listOf("com.a.unknown", "com.a.nourl", "com.a.good").forEach { install(it) }
        // An unknown install type, FORCE_INSTALLED without a URL, an entry without packageName and
        // a bare number are each skipped while the last entry is still applied.
        start(policy(entry("com.a.unknown", "SOMETIMES"), entry("com.a.nourl", "FORCE_INSTALLED"),
            """{"installType":"BLOCKED"}""", "42", entry("com.a.good", "BLOCKED")))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.a.good"))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, enabledState("com.a.unknown"))
        assertNull(storedPolicy("com.a.nourl"))
    }

    @Test
    fun unparsablePolicyChangesNothing() {
        install("com.a.app")
        val service = start(policy(entry("com.a.app", "BLOCKED")))
        // Malformed JSON, an unclosed array and a missing applications key are each rejected
        // whole, so the earlier BLOCKED state and row stay.
        for (json in listOf("{not json", """{"applications":[${entry("com.a.app", "AVAILABLE")}""", """{"apps":[]}""")) {
            service.send(Intent(Host.APPLY_POLICY).setData(Uri.parse(json)))
        }
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.a.app"))
        assertEquals("com.a.app BLOCKED PROMPT", storedPolicy("com.a.app"))
    }

    @Test
    fun applyWithoutDataOnlyLogs() {
        // An apply intent with neither data nor extra stores nothing, and the service stops
        // itself.
        val service = start(Intent(Host.APPLY_POLICY))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(storedPolicy("*"))
    }
}
