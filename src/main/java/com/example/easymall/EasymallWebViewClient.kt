/*
 * Tracks each main-frame load in Compose state. onPageStarted sets loading and clears the
 * main-frame error mark. The two error callbacks set that mark and fill the card through the show…
 * helpers. onPageFinished stops loading, but hides the card only when no error was marked since
 * the start. The mark lets a failed load keep its card through the finish callback that the engine
 * still sends.
 */
package com.example.easymall

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Follows the main frame's loads for the screen: the loading flag, the error card for main-frame
 * failures, and links that leave the WebView. Sub-resource errors leave the page alone.
 */
class EasymallWebViewClient(
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val hasMainFrameError: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val errorStatusCode: MutableIntState,
    private val errorTitle: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val errorHint: MutableState<String>
) : WebViewClient() {

    // True means another app took the link or its fallback was loaded; false lets the WebView load it.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        openExternalUri(context, request.url, view)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        // Only the mark is reset here. A card already on screen stays until this load finishes
        // without error.
        hasMainFrameError.value = false
    }

    // The engine calls this after a failed load too, so the card stays when that load failed.
    override fun onPageFinished(view: WebView, url: String?) {
        isLoading.value = false
        if (!hasMainFrameError.value) {
            hasError.value = false
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // A failed image, script or frame must not replace a page whose main document loaded.
        if (!request.isForMainFrame) return
        hasMainFrameError.value = true
        val description = error.description?.toString()
        // The branches are checked in order. A host-lookup code wins whatever the text says. Next
        // comes the engine's unreachable-address text. Everything else, such as ERROR_UNKNOWN with
        // a name-not-resolved description, falls to the general network card with its code and
        // description.
        when {
            error.errorCode == ERROR_HOST_LOOKUP -> showDnsResolutionError(
                context, hasError, isLoading, errorStatusCode, errorTitle, errorMessage, errorHint
            )
            description?.contains("ERR_ADDRESS_UNREACHABLE", ignoreCase = true) == true -> showAddressUnreachableError(
                context, hasError, isLoading, errorStatusCode, errorTitle, errorMessage, errorHint
            )
            else -> showNetworkError(
                context, hasError, isLoading, errorStatusCode, errorTitle, errorMessage, errorHint,
                errorCode = error.errorCode,
                description = description
            )
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (!request.isForMainFrame) return
        hasMainFrameError.value = true
        // The status code alone picks the title and status line; 404, 500, 403 and 503 each give
        // their own title in the tests.
        showHttpError(
            context, hasError, isLoading, errorStatusCode, errorTitle, errorMessage, errorHint,
            statusCode = errorResponse.statusCode
        )
    }
}
