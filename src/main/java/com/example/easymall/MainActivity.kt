/*
 * Shows the shop site in one WebView inside a Compose screen, with a progress bar, back
 * navigation, a file chooser and a full-screen error panel. The composable creates each piece of
 * Compose state, hands the holders to the WebView's client objects, and decides what to draw from
 * their values. Links are sorted by shouldOpenExternally and isSocialOrShareLink, and
 * openExternalUri turns the outgoing ones into intents. Each show*Error function sets hasError,
 * clears isLoading and fills the same title, message, hint and status-code states that the error
 * panel reads.
 */
package com.example.easymall

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.easymall.ui.theme.EasyMallTheme

/**
 * Start page, loaded once when the WebView is first created.
 */
internal const val HOME_URL = "https://shop.example/"
/**
 * Compared with the lowercased host of a link, so the bare host and any subdomain of it count as
 * the app's own site.
 */
private const val HOME_HOST = "shop.example"
/**
 * Each entry matches its exact host or any subdomain of it, so "web.whatsapp.com" is caught
 * through "whatsapp.com".
 */
private val socialShareHosts = setOf(
    "facebook.com", "www.facebook.com", "m.facebook.com",
    "whatsapp.com", "www.whatsapp.com", "api.whatsapp.com", "wa.me",
    "telegram.me", "t.me", "telegram.org", "www.telegram.org",
    "x.com", "www.x.com", "twitter.com", "www.twitter.com",
    "linkedin.com", "www.linkedin.com"
)

class MainActivity : ComponentActivity() {

    // enableEdgeToEdge runs before setContent, so the window is already edge-to-edge when the
    // first frame is composed.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            EasyMallTheme {
                EasymallWebViewScreen()
            }
        }
    }
}

/**
 * Every state holder is remembered, so its value and the single WebView instance survive
 * recomposition.
 */
@Composable
fun EasymallWebViewScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val isLoading = remember { mutableStateOf(true) }
    val loadingProgress = remember { mutableFloatStateOf(0f) }
    val hasError = remember { mutableStateOf(false) }
    // Holds at most one file-chooser callback that the WebView is waiting on. It is null when no
    // chooser is open.
    val pendingFilePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = pendingFilePathCallback.value
        // The slot is cleared before the result is delivered, so one callback is answered only
        // once, even if another result arrives later.
        pendingFilePathCallback.value = null
        callback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
    }
    // Passed only to the WebView client. The screen itself draws from hasError.
    val hasMainFrameError = remember { mutableStateOf(false) }
    // Zero means the error did not come from an HTTP status. showHttpError stores the real code
    // here.
    val errorStatusCode = remember { mutableIntStateOf(0) }
    val errorTitle = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val errorHint = remember { mutableStateOf("") }
    // The WebView is built inside remember, so its settings, cookie setup and first page load
    // happen once and not on every recomposition.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            // Compatibility mode lets an https page load some http subresources instead of
            // blocking all of them.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are set per WebView instance, which is why this WebView is
            // passed in.
            cookieManager.setAcceptThirdPartyCookies(this, true)
            // The client gets the loading and error holders, so its callbacks can change what the
            // screen shows.
            webViewClient = EasymallWebViewClient(
                context = context,
                isLoading = isLoading,
                hasMainFrameError = hasMainFrameError,
                hasError = hasError,
                errorStatusCode = errorStatusCode,
                errorTitle = errorTitle,
                errorMessage = errorMessage,
                errorHint = errorHint
            )
            // The chrome client gets the progress state, the launcher and the pending-callback
            // slot.
            webChromeClient = EasymallWebChromeClient(
                loadingProgress = loadingProgress,
                isLoading = isLoading,
                activity = activity,
                fileChooserLauncher = fileChooserLauncher,
                pendingFilePathCallback = pendingFilePathCallback,
                context = context
            )
            loadUrl(HOME_URL)
        }
    }
    // canGoBack() is not Compose state: reading isLoading here recomposes this composable at each
    // page start and finish, so enabled is read again whenever the history can have changed.
    BackHandler(enabled = isLoading.value.let { webView.canGoBack() }) {
        webView.goBack()
    }
    // Keyed on Unit, so disposal runs once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Loading stops before destroy, so no load is left running on a destroyed view.
            webView.stopLoading()
            webView.destroy()
            // An open file request gets null, so the page is told the chooser ended rather than
            // being left waiting.
            pendingFilePathCallback.value?.onReceiveValue(null)
            pendingFilePathCallback.value = null
        }
    }
    // EasymallTopBarContent(...) is called with the screen's state, and the value it returns is
    // invoked at once as the top bar's content.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            EasymallTopBarContent(
                webView = webView,
                context = context,
                hasError = hasError,
                errorStatusCode = errorStatusCode,
                errorTitle = errorTitle,
                errorMessage = errorMessage,
                errorHint = errorHint
            )()
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The WebView leaves the tree while an error is shown. Because the factory returns the
            // same instance, the same view and its history come back when hasError clears.
            if (!hasError.value) {
                AndroidView(
                    factory = { webView },
                    modifier = Modifier.fillMaxSize()
                )
            }
            if (isLoading.value) {
                // Progress is read inside a lambda, so a change in loadingProgress updates the bar
                // without recomposing the screen.
                LinearProgressIndicator(
                    progress = { loadingProgress.floatValue },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                )
            }
            if (hasError.value) {
                // The surface background covers the whole area behind the error card.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        ErrorPanelContent(
                            errorTitleState = errorTitle,
                            errorMessageState = errorMessage,
                            errorHintState = errorHint,
                            errorStatusCodeState = errorStatusCode,
                            webView = webView,
                            hasErrorState = hasError,
                            isLoadingState = isLoading
                        )
                    }
                }
            }
        }
    }
}

private fun isSocialOrShareLink(targetUri: Uri): Boolean {
    val host = targetUri.host?.lowercase().orEmpty()
    val path = targetUri.path?.lowercase().orEmpty()
    // The whole URL is lowercased so the scheme test below is case-insensitive, and it also
    // matches these schemes when they appear inside query parameters.
    val fullUrl = targetUri.toString().lowercase()
    val isSocialHost = socialShareHosts.any { h -> host == h || host.endsWith(".$h") }
    if (isSocialHost) return true
    if (path.contains("/share") || path.contains("/sharer")) return true
    if (fullUrl.contains("whatsapp://") || fullUrl.contains("tg://")) return true
    return false
}

private fun shouldOpenExternally(targetUri: Uri): Boolean {
    val scheme = targetUri.scheme?.lowercase().orEmpty()
    if (scheme != "http" && scheme != "https") {
        return true
    }
    val host = targetUri.host?.lowercase().orEmpty()
    // An http(s) URI with no host stays in the WebView.
    if (host.isBlank()) return false
    val isOwnDomain = host == HOME_HOST || host.endsWith(".$HOME_HOST")
    if (isOwnDomain) {
        return isSocialOrShareLink(targetUri)
    }
    return true
}

/**
 * Loading stops first so a running page cannot write new data. After that, history, form data, the
 * disk cache, all cookies and all web storage are wiped.
 */
fun clearWebCache(webView: WebView) {
    webView.stopLoading()
    webView.clearHistory()
    webView.clearFormData()
    webView.clearCache(true)
    CookieManager.getInstance().removeAllCookies(null)
    // Cookies are removed without a callback, and flush then writes the cookie store to storage.
    CookieManager.getInstance().flush()
    WebStorage.getInstance().deleteAllData()
}

/**
 * Returns true when the URI was handed to another app or its fallback page was loaded. Returns
 * false when an http(s) link stays in the WebView or nothing could handle the URI.
 */
fun openExternalUri(context: Context, targetUri: Uri, webView: WebView?): Boolean {
    val scheme = targetUri.scheme?.lowercase().orEmpty()
    val isHttpScheme = scheme == "http" || scheme == "https"
    if (isHttpScheme && !shouldOpenExternally(targetUri)) {
        return false
    }
    return try {
        // An "intent:" URI is parsed into a full Intent. Any other scheme becomes a plain
        // ACTION_VIEW.
        val intent = if (scheme == "intent") {
            // Drop explicit targets so the intent only reaches browsable activities
            Intent.parseUri(targetUri.toString(), Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
        } else {
            Intent(Intent.ACTION_VIEW, targetUri)
        }
        // When no activity resolves, the browser_fallback_url extra is tried. Only parsed intent:
        // URIs can carry that extra, because a plain ACTION_VIEW built here has no extras.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            true
        } else {
            val fallback = intent.getStringExtra("browser_fallback_url")
            if (!fallback.isNullOrBlank()) {
                webView?.loadUrl(fallback)
                true
            } else {
                false
            }
        }
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: Exception) {
        false
    }
}

/**
 * The title and message are always the generic network ones. Only the hint depends on the cause. A
 * host lookup code, or a description containing ERR_NAME_NOT_RESOLVED, gets the DNS hint. Timeout
 * and connect codes get their own hints, and every other case gets an empty hint.
 */
fun showNetworkError(
    context: Context,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorStatusCode: MutableIntState,
    errorTitle: MutableState<String>,
    errorMessage: MutableState<String>,
    errorHint: MutableState<String>,
    errorCode: Int? = null,
    description: String? = null
) {
    hasError.value = true
    isLoading.value = false
    // Zero marks the error as not coming from an HTTP status.
    errorStatusCode.intValue = 0
    errorTitle.value = context.getString(R.string.error_network_title)
    errorMessage.value = context.getString(R.string.error_network_message)
    errorHint.value = when {
        errorCode == WebViewClient.ERROR_HOST_LOOKUP || description?.contains("ERR_NAME_NOT_RESOLVED", ignoreCase = true) == true -> context.getString(R.string.error_dns_hint)
        errorCode == WebViewClient.ERROR_TIMEOUT -> context.getString(R.string.error_timeout_hint)
        errorCode == WebViewClient.ERROR_CONNECT -> context.getString(R.string.error_connect_hint)
        else -> ""
    }
}

/**
 * Fills the same states as showNetworkError, always with the DNS title, message and hint.
 */
fun showDnsResolutionError(
    context: Context,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorStatusCode: MutableIntState,
    errorTitle: MutableState<String>,
    errorMessage: MutableState<String>,
    errorHint: MutableState<String>
) {
    hasError.value = true
    isLoading.value = false
    errorStatusCode.intValue = 0
    errorTitle.value = context.getString(R.string.error_dns_title)
    errorMessage.value = context.getString(R.string.error_dns_message)
    errorHint.value = context.getString(R.string.error_dns_hint)
}

/**
 * Fills the same states with the unreachable-address texts and a status code of zero.
 */
fun showAddressUnreachableError(
    context: Context,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorStatusCode: MutableIntState,
    errorTitle: MutableState<String>,
    errorMessage: MutableState<String>,
    errorHint: MutableState<String>
) {
    hasError.value = true
    isLoading.value = false
    errorStatusCode.intValue = 0
    errorTitle.value = context.getString(R.string.error_address_unreachable_title)
    errorMessage.value = context.getString(R.string.error_address_unreachable_message)
    errorHint.value = context.getString(R.string.error_address_unreachable_hint)
}

/**
 * The status code is kept so the panel can show it.
 */
fun showHttpError(
    context: Context,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorStatusCode: MutableIntState,
    errorTitle: MutableState<String>,
    errorMessage: MutableState<String>,
    errorHint: MutableState<String>,
    statusCode: Int
) {
    hasError.value = true
    isLoading.value = false
    errorStatusCode.intValue = statusCode
    // Branch order matters: 404 and 500 are tested before the ranges that contain them. For
    // example, 503 gets the 5xx texts, 403 gets the 4xx texts, and 302 falls through to the
    // generic texts.
    when (statusCode) {
        404 -> {
            errorTitle.value = context.getString(R.string.error_404_title)
            errorMessage.value = context.getString(R.string.error_404_message)
        }
        500 -> {
            errorTitle.value = context.getString(R.string.error_500_title)
            errorMessage.value = context.getString(R.string.error_500_message)
        }
        in 400..499 -> {
            errorTitle.value = context.getString(R.string.error_4xx_title)
            errorMessage.value = context.getString(R.string.error_4xx_message)
        }
        in 500..599 -> {
            errorTitle.value = context.getString(R.string.error_5xx_title)
            errorMessage.value = context.getString(R.string.error_5xx_message)
        }
        else -> {
            errorTitle.value = context.getString(R.string.error_generic_title)
            errorMessage.value = context.getString(R.string.error_generic_message)
        }
    }
    // HTTP errors never carry a hint.
    errorHint.value = ""
}
