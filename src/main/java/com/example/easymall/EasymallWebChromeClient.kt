/*
 * Connects the page engine's chrome callbacks to the screen's Compose state and to the activity.
 * Progress numbers become the bar's fraction and the loading flag. A file input becomes an
 * activity-result launch, and its callback waits in pendingFilePathCallback for whoever handles
 * the result. A new window is caught by a throwaway WebView that passes its first URL to
 * openExternalUri or to the main view. The state objects are shared with the screen, so each write
 * here recomposes it.
 */
package com.example.easymall

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Reports the page's progress to the screen, opens the system chooser for a file input, and sends
 * the link of a new window (target=_blank, window.open) through the app's own link rules.
 */
class EasymallWebChromeClient(
    private val loadingProgress: MutableFloatState,
    private val isLoading: MutableState<Boolean>,
    private val activity: ComponentActivity?,
    private val fileChooserLauncher: ActivityResultLauncher<Intent>,
    private val pendingFilePathCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val context: Context
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Scales the engine's 0–100 percent to the bar's 0f..1f range; 40 gives 0.4f. The float
        // divisor avoids integer division, which would turn every value below 100 into zero.
        loadingProgress.floatValue = newProgress / 100f
        isLoading.value = newProgress < 100
    }

    // One request at a time: a request still pending is answered with null before the new one.
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Each engine callback expects one answer. The old one gets null before it is replaced, so
        // a second request never leaves the first waiting.
        pendingFilePathCallback.value?.onReceiveValue(null)
        pendingFilePathCallback.value = filePathCallback
        // The chooser starts from the activity; without one, or with no app for the intent, the
        // request ends at once with null.
        val started = activity != null && try {
            fileChooserLauncher.launch(fileChooserParams.createIntent())
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
        if (!started) {
            // The pending slot is cleared first, so no later result reaches a callback that has
            // already been answered with null.
            pendingFilePathCallback.value = null
            filePathCallback.onReceiveValue(null)
        }
        return started
    }

    // A short-lived WebView takes the new window's first URL, which then follows the link rules
    // and otherwise loads in the main WebView.
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Returning false tells the engine that no window was made when the message carries no
        // transport.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(view.context)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
                if (!openExternalUri(context, request.url, view)) {
                    view.loadUrl(request.url.toString())
                }
                // The popup exists only to catch this one URL, so it is destroyed as soon as the
                // URL is routed.
                popupView.destroy()
                return true
            }
        }
        // Once the message is sent, the engine navigates the WebView set on the transport. That
        // navigation triggers the shouldOverrideUrlLoading above.
        transport.webView = popup
        resultMsg.sendToTarget()
        return true
    }
}
