/*
 * Shows an error panel in the caller's column: a warning glyph, a title, a message, an optional
 * hint, an optional status code and two recovery buttons. Each text is read from a state that the
 * caller owns, so the panel redraws when the caller changes those states. Both buttons set
 * hasErrorState to false and isLoadingState to true before they start a new WebView load.
 */
package com.example.easymall

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ErrorPanelContent(
    errorTitleState: MutableState<String>,
    errorMessageState: MutableState<String>,
    errorHintState: MutableState<String>,
    errorStatusCodeState: MutableIntState,
    webView: WebView,
    hasErrorState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "⚠️", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = readErrorTitle(errorTitleState),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = readErrorMessage(errorMessageState),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        // The hint and its spacer appear only when the hint holds visible characters, so an empty
        // hint or one of only spaces (e.g. "   ") leaves no gap.
        if (readErrorHint(errorHintState).isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = readErrorHint(errorHintState),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
                textAlign = TextAlign.Center
            )
        }
        // Only a positive code is shown: 0 or a negative value hides the line, while 404 is passed
        // as the format argument of R.string.error_status_code.
        if (readErrorStatusCode(errorStatusCodeState) > 0) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(
                    R.string.error_status_code,
                    readErrorStatusCode(errorStatusCodeState)
                ),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        // Both buttons get weight(1f), so they split the row's width equally with a 12dp gap
        // between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Retry sets the flags before it calls reload(), so the caller's states already show a
            // load in progress when the reload starts.
            Button(
                onClick = {
                    hasErrorState.value = false
                    isLoadingState.value = true
                    webView.reload()
                },
                modifier = Modifier.weight(1f),
                content = { Text(stringResource(R.string.retry)) }
            )
            // Home resets the flags in the same way, but it loads HOME_URL instead of reloading
            // the current page.
            Button(
                onClick = {
                    hasErrorState.value = false
                    isLoadingState.value = true
                    webView.loadUrl(HOME_URL)
                },
                modifier = Modifier.weight(1f),
                content = { Text(text = stringResource(R.string.home)) }
            )
        }
    }
}

/**
 * Each reader returns the state's current value. It is called during composition, so the panel
 * recomposes whenever the caller writes a new value.
 */
private fun readErrorTitle(errorTitleState: MutableState<String>): String = errorTitleState.value

private fun readErrorMessage(errorMessageState: MutableState<String>): String = errorMessageState.value

private fun readErrorHint(errorHintState: MutableState<String>): String = errorHintState.value

private fun readErrorStatusCode(errorStatusCodeState: MutableIntState): Int = errorStatusCodeState.intValue
