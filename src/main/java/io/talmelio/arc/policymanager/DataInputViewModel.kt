/*
 * Holds Compose-observable state for the debug screen: the editable policy JSON, a status message
 * and a selected Policy mode. Each property is backed by mutableStateOf, so writing it makes
 * reading composables recompose.
 */
package io.talmelio.arc.policymanager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class DataInputViewModel : ViewModel() {
    /**
     * Starts with a sample policy that force-installs one application. MainActivity.sendIntent
     * sends this text as the intent's data.
     */
    var dataString by mutableStateOf(
        """
        {"applications":[
            {"packageName":"com.netease.cloudmusic",
             "defaultPermissionPolicy":"GRANT",
             "installType":"FORCE_INSTALLED",
             "downloadUrl":"https://store.example/mcincfnifekcgdigijkdogaphahpeemj/com.netease.cloudmusic_8.8.45.apk"
             }
        ]}
    """
    )
    /**
     * Stays empty until a send succeeds, then shows the running send count.
     */
    var callBackString by mutableStateOf("")
    var policyMode by mutableStateOf(Policy.FORCE_INSTALL)

    /**
     * 更新数据字符串
     *
     * @param input
     */
    fun updateDataString(input: String) {
        dataString = input
    }

    /**
     * 更新回调消息
     *
     * @param input
     */
    fun updateCallBackString(input: String) {
        callBackString = input
    }
}
