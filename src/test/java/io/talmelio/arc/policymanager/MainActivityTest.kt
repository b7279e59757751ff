package io.talmelio.arc.policymanager

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent, debuggable: Boolean): MainActivity {
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun find(activity: MainActivity, text: String): SemanticsNode? =
        nodes(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode).firstOrNull { node ->
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == text } == true
        }

    @Test
    fun launcherStartShowsDebugScreen() {
        val activity = launch(Intent(Intent.ACTION_MAIN), debuggable = true)
        val send = find(activity, "Send")
        assertNotNull(send)
        send!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("io.talmelio.arc.ArcGateway.action.APPLY_POLICY", shadowOf(app).nextStartedService.action)
        assertNotNull(find(activity, "1 :The intent is send"))
    }
}
