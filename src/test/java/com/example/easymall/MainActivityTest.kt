/*
 * Checks MainActivity end to end through ScreenTest: the launch state and WebView settings, the
 * error card's buttons, the top bar's actions, back navigation and teardown. Errors are injected
 * through the page client and then buttons are clicked. Results are read from the WebView shadow's
 * counters and last loaded URL.
 */
package com.example.easymall

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

class MainActivityTest : ScreenTest() {
    // Also the README's start command: saves the screen that the launch draws.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launchShowsTopBarAndLoadsHomeInTheWebView() {
        listOf("EasyMall", "∞", "上传失败？").forEach { composeRule.onNodeWithText(it).assertIsDisplayed() }
        assertEquals("https://shop.example/", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            // Multiple-window support must be on for the engine to call onCreateWindow at all.
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        val decorView = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        // The path is relative, so the file lands under the working directory of the test run.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun errorCardRetryReloadsAndHomeLoadsHome() {
        httpError(404)
        // An error also ends loading, so the card shows without the bar.
        composeRule.onNode(progressBar).assertDoesNotExist()
        composeRule.onNodeWithText("重试").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        composeRule.onNodeWithText("重试").assertDoesNotExist()
        // Retry hides the card and brings the bar back before any page callback arrives, so it
        // must set loading itself.
        composeRule.onNode(progressBar).assertExists()

        httpError(500)
        composeRule.onNodeWithText("首页").performClick()
        composeRule.onNodeWithText("首页").assertDoesNotExist()
        composeRule.onNode(progressBar).assertExists()
        // Home hides the card and loads the start URL instead of reloading the failed page.
        assertEquals("https://shop.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun errorCardLeavesOutTheStatusLineForNoCodeAndTheHintWhenBlank() {
        networkError(-1, "net::ERR_FAILED")
        // Collects every text node on screen. Comparing the sorted lists shows the card has
        // neither a status line nor a separate hint line.
        val texts = composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(
            listOf("EasyMall", "∞", "上传失败？", "⚠️", "网络错误", "无法连接到网络，请检查网络连接后重试。", "重试", "首页").sorted(),
            texts.sorted()
        )
    }

    @Test
    fun infinityClearsCacheAndErrorThenLoadsHomeWithAToast() {
        httpError(404)
        composeRule.onNodeWithText("∞").performClick()
        val shadow = shadowOf(webView)
        // The infinity button clears cache, history and form data before it loads home.
        assertTrue(shadow.wasClearCacheCalled() && shadow.wasClearHistoryCalled() && shadow.wasClearFormDataCalled())
        assertEquals("https://shop.example/", shadow.lastLoadedUrl)
        composeRule.onNodeWithText("页面不存在").assertDoesNotExist()
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadFailedClearsErrorAndReloads() {
        httpError(404)
        composeRule.onNodeWithText("上传失败？").performClick()
        composeRule.onNodeWithText("页面不存在").assertDoesNotExist()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Unlike the infinity button, this one reloads without touching the cache.
        assertFalse(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun backGoesBackInTheWebViewWhenItCan() {
        shadowOf(webView).pushEntryToHistory("https://shop.example/")
        shadowOf(webView).pushEntryToHistory("https://shop.example/item")
        // Two history entries and a finished load make canGoBack true, which the back handler
        // checks.
        composeRule.runOnIdle {
            client.onPageStarted(webView, "https://shop.example/item", null)
            client.onPageFinished(webView, "https://shop.example/item")
        }
        composeRule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // The WebView consumed the back press, so the activity keeps running.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun leavingStopsAndDestroysTheWebViewAndAnswersAPendingChooser() {
        // The answer starts as an empty array, so a null afterward proves the callback was called
        // with null rather than skipped.
        var answer: Array<Uri>? = arrayOf()
        composeRule.runOnIdle { chromeClient.onShowFileChooser(webView, { answer = it }, chooserParams()) }
        // Replacing the content disposes the screen's composition. The asserts below show that
        // this destroyed the WebView and answered the pending chooser.
        composeRule.runOnIdle { activity.setContent {} }
        composeRule.waitForIdle()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(answer)
    }
}
