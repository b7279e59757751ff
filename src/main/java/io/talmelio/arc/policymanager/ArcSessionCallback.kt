/*
 * Holds only a file-private log tag constant.
 */
package io.talmelio.arc.policymanager

private const val Tag = "PolicyManagerNotification"
