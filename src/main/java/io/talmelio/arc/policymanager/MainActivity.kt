/*
 * The activity opens in two ways. From the launcher, it shows the test UI only in debuggable
 * builds and closes at once otherwise. From any other intent, it forwards the intent to
 * PolicyService, or only logs it, and then finishes without showing anything. The test UI calls
 * sendIntent and sendStopIntent, which build explicit PolicyService intents and report results
 * through the view model.
 */
package io.talmelio.arc.policymanager

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.talmelio.arc.policymanager.ui.theme.PolicyManagerTheme

class MainActivity : ComponentActivity() {
    /**
     * Created as a plain instance rather than through a ViewModelProvider, so its state lives only
     * as long as this activity object.
     */
    val viewModel = DataInputViewModel()
    private val tag = "PolicyManagerMainActivity"
    /**
     * Counts only sends whose startService call returned without throwing.
     */
    private var sendTimes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Infix `and` binds tighter than `!=`, so this tests the masked bit. For example, flags
        // 0x2 masked with FLAG_DEBUGGABLE (0x2) gives 2, so isDebug is true.
        val isDebug = 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        if (intent?.action == Intent.ACTION_MAIN) {
            if (isDebug) {
                setContent {
                    PolicyManagerTheme {
                        // A surface container using the 'background' color from the theme
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background
                        ) {
                            MainLayout(viewModel, ::sendIntent, ::sendStopIntent)
                        }
                    }
                }
            } else finish()
        } else {
            // Every non-launcher intent goes through handleIntent, and the activity finishes right
            // after whatever the routing did.
            handleIntent(this.intent)
            finish()
        }
    }

    private fun handleIntent(intent: Intent) {
        try {
            // The clone keeps the action, data and extras, so the service gets the same payload
            // with only the component set.
            val startIntent = intent.clone() as Intent
            when (intent.action) {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED -> {
                    startIntent.component = ComponentName(baseContext, PolicyService::class.java)
                    startService(startIntent)
                }
                "io.talmelio.arc.ArcGateway.action.REMOVED_PACKAGE" -> {
                    Log.d(
                        tag,
                        "Package:" + intent.getStringExtra("package") + " removed. $intent"
                    )
                }
                "io.talmelio.arc.ArcGateway.action.APPLY_POLICY",
                "io.talmelio.arc.policymanager.action.SET_COMPONENT_STATE" -> {
                    startIntent.component = ComponentName(baseContext, PolicyService::class.java)
                    startService(startIntent)
                }
                else -> {
                    // Throws into the catch below, so an unknown action ends as a log entry rather
                    // than a crash.
                    throw Exception("Unknown intent action: " + intent.action)
                }
            }
        } catch (e: Exception) {
            // Both routing and startService failures are swallowed here, so onCreate still reaches
            // finish().
            Log.e(tag, e.message ?: "Failed to sent intent to service")
        }
    }

    fun sendIntent() {
        try {
            val intent = Intent("io.talmelio.arc.ArcGateway.action.APPLY_POLICY")
            // The whole JSON text becomes the intent's data Uri, which is how the policy reaches
            // the service.
            intent.data = Uri.parse(viewModel.dataString)
            intent.component = ComponentName(baseContext, PolicyService::class.java)
            startService(intent)
            ++sendTimes
            viewModel.updateCallBackString("$sendTimes :The intent is send")
        } catch (e: Exception) {
            // On failure, the error text overwrites the JSON in the input field.
            viewModel.updateDataString(e.toString())
        }
    }

    /**
     * Sends STOP_MANAGER with no data; failures are only logged.
     */
    fun sendStopIntent() {
        try {
            val intent = Intent("io.talmelio.arc.policymanager.action.STOP_MANAGER")
            intent.component = ComponentName(baseContext, PolicyService::class.java)
            startService(intent)
        } catch (e: Exception) {
            Log.d(tag, e.toString())
        }
    }
}

/*
 * Defines sample application-policy JSON bodies and a Compose screen for editing and sending one.
 * The screen reads its text, selected mode and callback result from a DataInputViewModel. Typing
 * and radio clicks both write the text through updateDataString, so the field always shows the
 * view model's current string. Send and Stop only call the lambdas the caller passes in, leaving
 * delivery of the policy to them.
 */

/**
 * Each constant is a JSON object with an applications array holding one entry for the same
 * package; only defaultPermissionPolicy and installType differ, here DENY with BLOCKED.
 */
const val BLOCK_DATA =
"""
        {"applications":[
            {"packageName":"com.netease.cloudmusic",
             "defaultPermissionPolicy":"DENY",
             "installType":"BLOCKED"
             }
        ]}
    """

/**
 * Same entry as the block body but with installType AVAILABLE, so the app stays installable while
 * its permissions default to DENY.
 */
const val DENY_DATA =
"""
        {"applications":[
            {"packageName":"com.netease.cloudmusic",
             "defaultPermissionPolicy":"DENY",
             "installType":"AVAILABLE"
             }
        ]}
    """

/**
 * FORCE_INSTALLED is the only body that carries a downloadUrl, giving a source for the package to
 * be installed from; permissions default to GRANT.
 */
const val FORCE_INSTALL_DATA =
"""
        {"applications":[
            {"packageName":"com.netease.cloudmusic",
             "defaultPermissionPolicy":"GRANT",
             "installType":"FORCE_INSTALLED",
             "downloadUrl":"https://apk-mirror.example/packages/com.netease.cloudmusic_8.8.45.apk"
             }
        ]}
    """

/**
 * PROMPT with AVAILABLE returns permission and install state to the least restrictive pair used
 * among these bodies.
 */
const val REVERT_DATA =
    """
        {"applications":[
            {"packageName":"com.netease.cloudmusic",
             "defaultPermissionPolicy":"PROMPT",
             "installType":"AVAILABLE"
             }
        ]}
    """

/**
 * sendIntent and sendStopIntent take no arguments, so any data they send has to come from state
 * they capture, such as this view model.
 */
@Composable
fun MainLayout(
    viewModel: DataInputViewModel,
    sendIntent: () -> Unit,
    sendStopIntent: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TextField(
            value = viewModel.dataString,
            onValueChange = { viewModel.updateDataString(it) },
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A click sets policyMode before replacing the text with that policy's policyString,
            // so the selection and the field change together. Later manual edits keep the selected
            // mode even when the text no longer matches it.
            RadioButton(
                selected = viewModel.policyMode == Policy.FORCE_INSTALL,
                onClick = { viewModel.policyMode = Policy.FORCE_INSTALL; viewModel.updateDataString(Policy.FORCE_INSTALL.policyString) },
                modifier = Modifier.align(Alignment.CenterVertically)
            )
            Text(text = "Force Install Policy", modifier = Modifier.align(Alignment.CenterVertically))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = viewModel.policyMode == Policy.BLOCK,
                onClick = { viewModel.policyMode = Policy.BLOCK; viewModel.updateDataString(Policy.BLOCK.policyString)},
                modifier = Modifier.align(Alignment.Bottom)
            )
            Text(text = "Block Package Policy", modifier = Modifier.align(Alignment.CenterVertically))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = viewModel.policyMode == Policy.DENY,
                onClick = { viewModel.policyMode = Policy.DENY; viewModel.updateDataString(Policy.DENY.policyString)},
                modifier = Modifier.align(Alignment.Bottom)
            )
            Text(text = "Deny Policy", modifier = Modifier.align(Alignment.CenterVertically))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = viewModel.policyMode == Policy.REVERT,
                onClick = { viewModel.policyMode = Policy.REVERT; viewModel.updateDataString(Policy.REVERT.policyString)},
                modifier = Modifier.align(Alignment.Bottom)
            )
            Text(text = "Revert Policy", modifier = Modifier.align(Alignment.CenterVertically))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.align(Alignment.End)) {
            Button(onClick = { sendIntent() }) {
                Text(text = "Send")
            }
            Button(onClick = { sendStopIntent() }) {
                Text(text = "Stop")
            }
        }
        // Shows the last result stored in the view model, below the Send and Stop buttons.
        Text(text = viewModel.callBackString)
    }
}

@Composable
fun MainLayoutPreview() {
    PolicyManagerTheme {
        // Uses a fresh view model and no-op callbacks, so the layout can be drawn without an
        // activity, and Send and Stop do nothing here.
        MainLayout(viewModel = DataInputViewModel(), sendIntent = {}, sendStopIntent = {})
    }
}
