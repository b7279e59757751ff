/*
 * The app's Compose theme: MaterialTheme with its default colours and type.
 */
package io.talmelio.arc.policymanager.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun PolicyManagerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
