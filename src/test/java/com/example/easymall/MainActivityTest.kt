package com.example.easymall

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.easymall.stubs.ShadowFileChooserParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    private fun showHttpError(statusCode: Int) {
        val webView = composeRule.activity.webView()
        composeRule.runOnIdle {
            shadowOf(webView).webViewClient.onReceivedHttpError(
                webView, request("https://shop.example/missing"),
                android.webkit.WebResourceResponse("text/html", "utf-8", statusCode, "Error", emptyMap(), null)
            )
        }
    }

    // Also the start command of the README: saves the screen that the launch draws.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launchShowsTopBarAndLoadsHomeInTheWebView() {
        composeRule.onNodeWithText("EasyMall").assertIsDisplayed()
        composeRule.onNodeWithText("∞").assertIsDisplayed()
        composeRule.onNodeWithText("上传失败？").assertIsDisplayed()
        val webView = composeRule.activity.webView()
        assertEquals("https://shop.example/", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        val decorView = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun errorCardRetryReloadsAndHomeLoadsHome() {
        val webView = composeRule.activity.webView()
        showHttpError(404)
        composeRule.onNodeWithText("状态码：404").assertIsDisplayed()
        composeRule.onNode(progressBar).assertDoesNotExist()
        composeRule.onNodeWithText("重试").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        composeRule.onNodeWithText("重试").assertDoesNotExist()
        composeRule.onNode(progressBar).assertExists()

        showHttpError(500)
        composeRule.onNodeWithText("首页").performClick()
        composeRule.onNodeWithText("首页").assertDoesNotExist()
        composeRule.onNode(progressBar).assertExists()
        assertEquals("https://shop.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun errorCardLeavesOutTheStatusLineForNoCodeAndTheHintWhenBlank() {
        val webView = composeRule.activity.webView()
        composeRule.runOnIdle {
            shadowOf(webView).webViewClient.onReceivedError(
                webView, request("https://shop.example/"), webError(-1, "net::ERR_FAILED")
            )
        }
        val texts = composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(
            listOf("EasyMall", "∞", "上传失败？", "⚠️", "网络错误", "无法连接到网络，请检查网络连接后重试。", "重试", "首页").sorted(),
            texts.sorted()
        )
    }

    @Test
    fun infinityClearsCacheAndErrorThenLoadsHomeWithAToast() {
        val webView = composeRule.activity.webView()
        showHttpError(404)
        composeRule.onNodeWithText("∞").performClick()
        val shadow = shadowOf(webView)
        assertTrue(shadow.wasClearCacheCalled() && shadow.wasClearHistoryCalled() && shadow.wasClearFormDataCalled())
        assertEquals("https://shop.example/", shadow.lastLoadedUrl)
        composeRule.onNodeWithText("页面不存在").assertDoesNotExist()
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadFailedClearsErrorAndReloads() {
        val webView = composeRule.activity.webView()
        showHttpError(404)
        composeRule.onNodeWithText("上传失败？").performClick()
        composeRule.onNodeWithText("页面不存在").assertDoesNotExist()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun backGoesBackInTheWebViewWhenItCan() {
        val activity = composeRule.activity
        val webView = activity.webView()
        shadowOf(webView).pushEntryToHistory("https://shop.example/")
        shadowOf(webView).pushEntryToHistory("https://shop.example/item")
        composeRule.runOnIdle {
            shadowOf(webView).webViewClient.onPageStarted(webView, "https://shop.example/item", null)
            shadowOf(webView).webViewClient.onPageFinished(webView, "https://shop.example/item")
        }
        composeRule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun leavingStopsAndDestroysTheWebViewAndAnswersAPendingChooser() {
        val activity = composeRule.activity
        val webView = activity.webView()
        var answer: Array<android.net.Uri>? = arrayOf()
        composeRule.runOnIdle {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answer = it }, chooserParams())
        }
        composeRule.runOnIdle { activity.setContent {} }
        composeRule.waitForIdle()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(answer)
    }
}
