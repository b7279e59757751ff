/*
 * Names the policy table and its columns. Through BaseColumns, PolicyEntry also supplies the _ID
 * column used as the primary key.
 */
package io.talmelio.arc.policymanager

import android.provider.BaseColumns

object PolicyTable {

    // Inner class that defines the table contents.
    object PolicyEntry : BaseColumns {
        const val TABLE_NAME = "talmelio_policy_table"
        const val COLUMN_NAME_PACKAGE = "package_name"
        const val COLUMN_NAME_INSTALL_TYPE = "install_type"
        const val COLUMN_NAME_POLICY = "policy"
        const val COLUMN_NAME_IS_REGEX = "is_regex"
    }
}
