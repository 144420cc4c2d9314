package com.example.easymall

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Cancels any pending file chooser request and tears down the WebView when the effect leaves composition. */
class PendingCallbackDisposable(
    private val webView: WebView,
    private val pendingFilePathCallbackState: MutableState<ValueCallback<Array<Uri>>?>
) : DisposableEffectResult {
    override fun dispose() {
        // Answering null closes any open chooser request as cancelled, so the page is not left
        // waiting for files.
        pendingFilePathCallbackState.value?.onReceiveValue(null)
        pendingFilePathCallbackState.value = null
        // Loading stops before destroy(); the WebView must not be used after this.
        webView.stopLoading()
        webView.destroy()
    }
}
