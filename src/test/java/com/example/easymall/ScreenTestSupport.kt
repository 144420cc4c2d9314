package com.example.easymall

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

// The screen's WebView, found in the running activity's views as the host draws them.
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

fun Activity.webView(): WebView = findWebView(window.decorView)!!

// A request as the page engine hands it to the clients.
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun webError(code: Int, description: String) = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription(): CharSequence = description
}

// Another app that takes VIEW intents for these schemes, as a browser or mail app would.
fun Activity.installViewer(vararg schemes: String) {
    val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewActivity")
    val packageManager = shadowOf(packageManager)
    packageManager.addActivityIfNotPresent(viewer)
    packageManager.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        schemes.forEach { addDataScheme(it) }
    })
}

// A page's file input as the engine describes it.
fun chooserParams() = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
}
