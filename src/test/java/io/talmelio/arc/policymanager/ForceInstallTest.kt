/*
 * Exercises the force-install path: a FORCE_INSTALLED entry whose downloadUrl points at a local
 * HTTP server, which answers with a 200,000-byte APK or a bare error status. RecordingSession
 * stands in for Robolectric's install session shadow, so the bytes written and the number of
 * closes can be checked. Its counters live in a companion object and outlast each test, which is
 * why setUp resets them. The download runs off the policy thread, so tests poll with waitUntil and
 * read the service's executor and pending set by reflection through Host.field.
 */
package io.talmelio.arc.policymanager

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.talmelio.arc.policymanager.Host.app
import io.talmelio.arc.policymanager.Host.entry
import io.talmelio.arc.policymanager.Host.field
import io.talmelio.arc.policymanager.Host.policy
import io.talmelio.arc.policymanager.Host.send
import io.talmelio.arc.policymanager.Host.start
import io.talmelio.arc.policymanager.Host.waitUntil
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** Robolectric's session drops what is written to it: this one keeps it, and counts closes. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Every session gets the same shared buffer whatever name, offset or length is asked for, so
     * all bytes written by any session collect in one place.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun close() {
        // Each close is counted before the real close runs, so a test can tell that a download try
        // has ended, whether it wrote anything or not.
        closes.incrementAndGet()
        super.close()
    }

    companion object {
        val written = ByteArrayOutputStream()
        val closes = AtomicInteger()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class ForceInstallTest {
    /**
     * Byte values wrap through 0..255 repeatedly (200 becomes -56, for example), so
     * assertArrayEquals catches dropped or reordered chunks, not just a wrong length.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    private val requests = AtomicInteger()
    /**
     * Volatile because the server's handler thread reads the status that the test thread sets.
     */
    @Volatile private var status = 200
    /**
     * Port 0 lets the OS choose a free port; forceInstall reads it back from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { exchange ->
            requests.incrementAndGet()
            // A length of -1 tells HttpServer to send no body, so an error answer is headers only.
            exchange.sendResponseHeaders(status, if (status == 200) apk.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(apk)
            exchange.close()
        }
        start()
    }
    private val forceInstall get() = policy(entry("com.missing.app", "FORCE_INSTALLED", "GRANT",
        "http://127.0.0.1:${server.address.port}/app.apk"))

    @Before
    fun setUp() {
        Host.reset()
        RecordingSession.written.reset()
        RecordingSession.closes.set(0)
    }

    @After
    fun tearDown() = server.stop(0)

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    @Test
    fun downloadsInstallsAndEndsTheWatch() {
        val service = start(forceInstall)
        // One close marks the end of the first download try.
        waitUntil { RecordingSession.closes.get() == 1 }
        assertArrayEquals(apk, RecordingSession.written.toByteArray())
        assertEquals(listOf("Installing com.missing.app"), titles())

        service.send(forceInstall) // still in flight: not queued again
        // A task count of 1 on the download executor shows the second identical policy did not
        // queue another download while the first was still pending.
        assertEquals(1L, (field(service.get(), "mDownloadExecutor") as ThreadPoolExecutor).taskCount)

        // The session's result is delivered on the main looper; idling it is what sends
        // INSTALL_FEEDBACK to the service and clears the Installing notification.
        shadowOf(Looper.getMainLooper()).idle() // the session's result reaches the service
        val feedback = shadowOf(app).nextStartedService
        assertEquals("io.talmelio.arc.policymanager.action.INSTALL_FEEDBACK", feedback.action)
        assertEquals(PolicyService::class.java.name, feedback.component!!.className)
        assertEquals(listOf<String>(), titles())

        // After the success feedback the same policy starts a second download, so the server has
        // now seen two requests and the session two closes.
        service.send(forceInstall) // the watch ended with success, so the package may be queued again
        waitUntil { RecordingSession.closes.get() == 2 }
        assertEquals(2, requests.get())
    }

    @Test
    fun failedDownloadIsTriedFiveTimes() {
        // Every request now fails with 500 and no body.
        status = 500
        val service = start(forceInstall)
        // Reads the live set the service keeps, so waiting for it to empty waits for the service
        // to give up on the package.
        val pending = field(service.get(), "mPendingInstalls") as Set<*>
        waitUntil { pending.isEmpty() }
        assertEquals(5, requests.get())
        assertEquals(5, RecordingSession.closes.get()) // each try's session is closed, none written
        assertEquals(0, RecordingSession.written.size())
        assertEquals(listOf<String>(), titles())
    }

    @Test
    fun installFeedbackIsOnlyLogged() {
        // Feedback with only a package name must start nothing, download nothing and let the
        // service stop itself.
        val service = start(Intent("io.talmelio.arc.policymanager.action.INSTALL_FEEDBACK")
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.missing.app"))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(0, requests.get())
    }
}
