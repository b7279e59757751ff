/*
 * Holds the SQL that creates and drops the policy table, regexes for checking package-name
 * patterns, and the JSON keys read from each application entry.
 */
package io.talmelio.arc.policymanager

import android.provider.BaseColumns

private const val SQL_CREATE_POLICIES =
    """
    CREATE TABLE IF NOT EXISTS ${PolicyTable.PolicyEntry.TABLE_NAME} (
        ${BaseColumns._ID} INTEGER PRIMARY KEY,
        ${PolicyTable.PolicyEntry.COLUMN_NAME_PACKAGE} TEXT UNIQUE,
        ${PolicyTable.PolicyEntry.COLUMN_NAME_INSTALL_TYPE} INTEGER,
        ${PolicyTable.PolicyEntry.COLUMN_NAME_POLICY} INTEGER,
        ${PolicyTable.PolicyEntry.COLUMN_NAME_IS_REGEX} INTEGER)
"""

private const val SQL_DELETE_POLICIES = "DROP TABLE IF EXISTS ${PolicyTable.PolicyEntry.TABLE_NAME}"

/**
 * Needs at least two dot-separated word segments: com.example matches, example does not.
 */
val packageNameRegex = Regex("^(\\w+\\.)+\\w+$")
/**
 * Matches text whose only star is the last character: com.example.* matches, *.example does not.
 */
val lastStarRegex = Regex("^[^*]+\\*$")
private const val PERMISSION_POLICY_JSON_TAG = "defaultPermissionPolicy"
private const val PACKAGE_NAME_JSON_TAG = "packageName"
private const val INSTALL_TYPE_JSON_TAG = "installType"
private const val DOWNLOAD_URL_JSON_TAG = "downloadUrl"
