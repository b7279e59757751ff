/*
 * Declares the service's constants and a PackageManager helper. The helper uses the
 * PackageInfoFlags overload on Android 13 and later and the int-flags overload on older versions.
 */
package io.talmelio.arc.policymanager

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

private const val Tag = "PolicyManagerService"

const val MAX_DOWN_ATTEMPTS = 5
const val INVALID_INT = -1

const val APP_JSON_TAG = "applications"

/**
 * Like the platform calls it wraps, this throws NameNotFoundException for a package that is not
 * installed.
 */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }
