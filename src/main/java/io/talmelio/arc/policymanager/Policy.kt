/*
 * Four sample modes, each mapped to a fixed JSON policy for the same single package. They differ
 * only in defaultPermissionPolicy and installType, and only FORCE_INSTALL carries a downloadUrl.
 */
package io.talmelio.arc.policymanager

enum class Policy {
    FORCE_INSTALL,
    BLOCK,
    DENY,
    REVERT;

    /**
     * Returns raw JSON text; FORCE_INSTALL gives the same document as the view model's default
     * input.
     */
    val policyString: String get() {
        return when (this) {
            FORCE_INSTALL -> """{"applications":[
    {"packageName":"com.netease.cloudmusic",
     "defaultPermissionPolicy":"GRANT",
     "installType":"FORCE_INSTALLED",
     "downloadUrl":"https://store.example/mcincfnifekcgdigijkdogaphahpeemj/com.netease.cloudmusic_8.8.45.apk"
     }
]}"""
            BLOCK -> """{"applications":[
    {"packageName":"com.netease.cloudmusic",
     "defaultPermissionPolicy":"DENY",
     "installType":"BLOCKED"
     }
]}"""
            DENY -> """{"applications":[
    {"packageName":"com.netease.cloudmusic",
     "defaultPermissionPolicy":"DENY",
     "installType":"AVAILABLE"
     }
]}"""
            REVERT -> """{"applications":[
    {"packageName":"com.netease.cloudmusic",
     "defaultPermissionPolicy":"PROMPT",
     "installType":"AVAILABLE"
     }
]}"""
        }
    }
}
