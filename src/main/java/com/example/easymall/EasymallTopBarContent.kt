/*
 * Draws a Material 3 top app bar for a WebView screen, with the app name as title and two actions
 * that write to the same five error-state holders passed in by the caller. The "∞" icon button
 * clears the web cache, resets the error fields, loads HOME_URL and shows a toast. The text button
 * resets the same fields and reloads the current page. Because the holders are shared state
 * objects, these writes are visible to any other code holding the same instances.
 */
package com.example.easymall

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// Top bar of the web view screen; both actions clear the error state before loading again.
internal class EasymallTopBarContent(
    private val webView: WebView,
    private val context: Context,
    private val hasError: MutableState<Boolean>,
    private val errorStatusCode: MutableIntState,
    private val errorTitle: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val errorHint: MutableState<String>,
) {
    /**
     * TopAppBar is marked experimental in Material 3, so this opt-in is required to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
                title = { Text(text = stringResource(id = R.string.app_name)) },
                actions = {
                    IconButton(
                            onClick =
                                    remember(webView, context) {
                                        {
                                            // clearWebCache runs before the load below. The error
                                            // fields are then reset to false, 0 and empty strings,
                                            // the same values the text button writes.
                                            clearWebCache(webView)
                                            hasError.value = false
                                            errorStatusCode.intValue = 0
                                            errorTitle.value = ""
                                            errorMessage.value = ""
                                            errorHint.value = ""
                                            webView.loadUrl(HOME_URL)
                                            // Context.getString is used here instead of
                                            // stringResource because this onClick lambda is not
                                            // composable. loadUrl above has only started the
                                            // navigation when the toast appears.
                                            Toast.makeText(
                                                            context,
                                                            context.getString(R.string.cache_cleared),
                                                            Toast.LENGTH_SHORT
                                                    )
                                                    .show()
                                        }
                                    },
                            content = { Text(text = "∞") }
                    )
                    TextButton(
                            onClick =
                                    remember(webView) {
                                        {
                                            // The reset comes before reload, so an error reported
                                            // by the new attempt is set after this clear and is
                                            // not wiped by it.
                                            hasError.value = false
                                            errorStatusCode.intValue = 0
                                            errorTitle.value = ""
                                            errorMessage.value = ""
                                            errorHint.value = ""
                                            // reload re-requests the WebView's current page rather
                                            // than HOME_URL.
                                            webView.reload()
                                        }
                                    },
                            content = { Text(text = "上传失败？") }
                    )
                }
        )
    }
}
