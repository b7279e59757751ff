/*
 * Drives MainActivity under Robolectric without a Compose test rule: it finds the Compose root in
 * the view tree, walks its semantics nodes, and invokes their click and set-text actions directly,
 * idling the main looper after each click. A debuggable launch shows sample policies behind radio
 * buttons, an editable text field, Send and Stop. A plain launcher start finishes at once with no
 * Compose content. Intents from the host are forwarded to PolicyService or dropped, and the
 * activity finishes either way.
 */
package io.talmelio.arc.policymanager

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import io.talmelio.arc.policymanager.Host.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent, debuggable: Boolean = false): MainActivity {
        // The flag is set on the application's info before the activity is built, so the activity
        // sees it during setup, which runs create, start and resume.
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first search of the view tree for the first Compose root; it returns null when no
     * Compose content was set, which the release test relies on.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Lists a node and all its descendants in pre-order, so find returns the first match from the
     * top.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun MainActivity.all() = nodes(composeRoot(window.decorView)!!.semanticsOwner.rootSemanticsNode)

    /**
     * getOrElseNullable skips nodes that have no Text property instead of throwing, and a node
     * matches when any of its text entries equals the label exactly.
     */
    private fun MainActivity.find(text: String) = all().firstOrNull { node ->
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == text } == true
    }

    /**
     * The policy input is the only node with EditableText; first throws if the field is missing.
     */
    private fun MainActivity.field() = all().first { SemanticsProperties.EditableText in it.config }

    private fun MainActivity.fieldText() = field().config[SemanticsProperties.EditableText].text

    private fun click(node: SemanticsNode) {
        // Invoking the OnClick action runs the handler directly; the idle lets recomposition and
        // any started intents settle before assertions.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A radio button stands just before its label. */
    private fun MainActivity.radioFor(label: String): SemanticsNode {
        val text = find(label)!!
        val siblings = text.parent!!.children
        // Relies on the radio being the sibling right before its label; a label with no sibling
        // before it gives index -1 and throws.
        return siblings[siblings.indexOfFirst { it.id == text.id } - 1]
    }

    @Test
    fun debugScreenFillsSamplesAndSends() {
        val activity = launch(Intent(Intent.ACTION_MAIN), debuggable = true)
        // Before any choice, the field already holds the force-install sample.
        assertTrue(activity.fieldText().contains("\"installType\":\"FORCE_INSTALLED\""))
        for ((label, policy) in listOf("Block Package Policy" to Policy.BLOCK, "Deny Policy" to Policy.DENY,
                "Revert Policy" to Policy.REVERT, "Force Install Policy" to Policy.FORCE_INSTALL)) {
            click(activity.radioFor(label))
            assertEquals(policy.policyString, activity.fieldText())
        }

        click(activity.find("Send")!!)
        assertEquals(Policy.FORCE_INSTALL.policyString, shadowOf(app).nextStartedService.dataString)
        // The status line counts sends, so the first send shows 1 and the next shows 2.
        assertNotNull(activity.find("1 :The intent is send"))

        // SetText replaces the field's text; Send must then pass it unchanged as the intent's
        // data.
        activity.field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("""{"applications":[]}"""))
        click(activity.find("Send")!!)
        val sent = shadowOf(app).nextStartedService
        assertEquals(Host.APPLY_POLICY, sent.action)
        assertEquals(PolicyService::class.java.name, sent.component!!.className)
        assertEquals("""{"applications":[]}""", sent.dataString)
        assertNotNull(activity.find("2 :The intent is send"))

        click(activity.find("Stop")!!)
        assertEquals("io.talmelio.arc.policymanager.action.STOP_MANAGER", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun releaseBuildFinishesFromLauncher() {
        val activity = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(activity.isFinishing)
        assertNull(composeRoot(activity.window.decorView))
    }

    @Test
    fun forwardsHostIntentsToService() {
        val intents = listOf(
            Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.a.app")),
            Intent(Host.APPLY_POLICY, Uri.parse("{}")).putExtra("io.talmelio.arc.policymanager.extra.POLICY_JSON", "{}"),
            Intent("io.talmelio.arc.policymanager.action.SET_COMPONENT_STATE").putExtra("pkg", "com.a.app"))
        for (intent in intents) {
            assertTrue(launch(intent).isFinishing)
            val started = shadowOf(app).nextStartedService
            // filterEquals compares action, data, type, categories and component but not extras,
            // so the component is cleared on both sides and the extras are compared by key set on
            // the next line.
            assertTrue(Intent(intent).setComponent(null).filterEquals(Intent(started).setComponent(null)))
            assertEquals(intent.extras?.keySet(), started.extras?.keySet())
            assertEquals(PolicyService::class.java.name, started.component!!.className)
        }
        // A removed-package action and an unknown one both finish the activity without starting
        // the service.
        for (action in listOf("io.talmelio.arc.ArcGateway.action.REMOVED_PACKAGE", "com.example.UNKNOWN")) {
            assertTrue(launch(Intent(action).putExtra("package", "com.a.app")).isFinishing)
            assertNull(shadowOf(app).nextStartedService)
        }
    }
}
