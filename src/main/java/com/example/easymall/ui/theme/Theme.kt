/*
 * Wraps content in MaterialTheme with its default colors, type and shapes.
 */
package com.example.easymall.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun EasyMallTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
