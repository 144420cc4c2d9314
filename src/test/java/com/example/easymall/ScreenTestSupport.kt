/*
 * Gives every screen test one launched MainActivity and the WebView found in its view tree. The
 * page and chrome clients are read back from Robolectric's WebView shadow rather than created by
 * the test, so the tests exercise exactly what the screen installed. It also supplies builders for
 * requests, file-input params, error callbacks and an installed viewer app. The FileChooserParams
 * shadow is registered here so that chooser results can be parsed.
 */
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
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.easymall.stubs.ShadowFileChooserParams
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// MainActivity launched by the host, with the screen's WebView and the clients that it was given.
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFileChooserParams::class])
abstract class ScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    val activity: MainActivity get() = composeRule.activity
    lateinit var webView: WebView
    /**
     * A getter, so it always returns the client currently set on the WebView.
     */
    val client get() = shadowOf(webView).webViewClient
    val chromeClient get() = shadowOf(webView).webChromeClient
    val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    @Before
    fun takeTheScreensWebView() {
        // Runs after the rule has launched the activity; the !! fails the test at once if the
        // screen has no WebView.
        webView = findWebView(activity.window.decorView)!!
    }

    /**
     * Searches depth-first and returns the first WebView found, visiting children in index order.
     */
    fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Runs inside runOnIdle, so the callback is on the UI thread and the screen recomposes before
     * the caller asserts.
     */
    fun httpError(statusCode: Int, mainFrame: Boolean = true) = composeRule.runOnIdle {
        client.onReceivedHttpError(
            webView, request("https://shop.example/page", mainFrame),
            WebResourceResponse("text/html", "utf-8", statusCode, "Error", emptyMap(), null)
        )
    }

    fun networkError(code: Int, description: String, mainFrame: Boolean = true) = composeRule.runOnIdle {
        client.onReceivedError(webView, request("https://shop.example/page", mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription(): CharSequence = description
        })
    }
}

// A request as the page engine hands it to the clients.
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

// A page's file input as the engine describes it.
fun chooserParams() = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    // ACTION_GET_CONTENT with an image type, which the chooser test matches against the launched
    // intent.
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
}

// Another app that takes VIEW intents for these schemes, as a browser or mail app would.
fun Activity.installViewer(vararg schemes: String) {
    // The component exists only in Robolectric's package manager, so intents resolve to it but
    // nothing actually starts.
    val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewActivity")
    shadowOf(packageManager).addActivityIfNotPresent(viewer)
    shadowOf(packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
        // DEFAULT lets implicit startActivity calls match the filter. BROWSABLE also matches
        // intents that carry that category.
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        schemes.forEach { addDataScheme(it) }
    })
}
