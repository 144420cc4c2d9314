/*
 * Feeds the page client's callbacks through the ScreenTest helpers against the live MainActivity.
 * It checks the error card on screen, that the WebView stays in place, and which links start
 * another app. The card's texts therefore come from the real show… helpers, not from the test.
 */
package com.example.easymall

import android.content.Intent
import android.net.Uri
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EasymallWebViewClientTest : ScreenTest() {
    /**
     * Fails on the first text that is missing or not displayed.
     */
    private fun assertCardShows(vararg texts: String) = texts.forEach {
        composeRule.onNodeWithText(it).assertIsDisplayed()
    }

    @Test
    fun mainFrameHttpErrorShowsTheCardWithItsStatusText() {
        // The cases run one after another on the same screen, so each error replaces the previous
        // card; nothing is reset in between.
        mapOf(404 to "页面不存在", 500 to "服务器内部错误", 403 to "请求错误", 503 to "服务器错误").forEach { (statusCode, title) ->
            httpError(statusCode)
            assertCardShows(title, "状态码：$statusCode")
        }
    }

    @Test
    fun mainFrameNetworkErrorsShowTheirOwnTitleAndHint() {
        networkError(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED")
        assertCardShows("域名解析失败", "请检查网络连接或 DNS 设置。")
        networkError(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT")
        assertCardShows("网络错误", "连接超时，请稍后重试。")
        networkError(WebViewClient.ERROR_CONNECT, "net::ERR_ADDRESS_UNREACHABLE")
        assertCardShows("地址无法访问", "请检查网络是否可用，或稍后重试。")
        networkError(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
        assertCardShows("网络错误", "无法连接到服务器，请稍后重试。")
        // An unknown code keeps the general title even when the description names a DNS failure;
        // only the hint follows the description.
        networkError(WebViewClient.ERROR_UNKNOWN, "net::ERR_NAME_NOT_RESOLVED")
        assertCardShows("网络错误", "请检查网络连接或 DNS 设置。")
    }

    @Test
    fun subResourceErrorsLeaveThePageAlone() {
        httpError(404, mainFrame = false)
        networkError(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", mainFrame = false)
        // The warning sign marks the card, so its absence means no card was drawn.
        composeRule.onNodeWithText("⚠️").assertDoesNotExist()
        // The identity check shows the WebView was neither removed nor replaced.
        assertTrue(findWebView(activity.window.decorView) === webView)
    }

    @Test
    fun pageFinishedKeepsTheCardAfterAFailedLoadAndClearsItAfterAGoodOne() {
        composeRule.runOnIdle { client.onPageStarted(webView, "https://shop.example/page", null) }
        // The error arrives between start and finish, as it does in a real failed load.
        httpError(500)
        composeRule.runOnIdle { client.onPageFinished(webView, "https://shop.example/page") }
        // The card survives onPageFinished because the main-frame mark was set after
        // onPageStarted.
        assertCardShows("服务器内部错误")
        composeRule.runOnIdle {
            // A fresh start clears the mark, so the finish that follows also clears the card.
            client.onPageStarted(webView, "https://shop.example/", null)
            client.onPageFinished(webView, "https://shop.example/")
        }
        composeRule.onNodeWithText("⚠️").assertDoesNotExist()
    }

    @Test
    fun linksStayOnTheOwnDomainAndOtherwiseOpenInAnotherApp() {
        activity.installViewer("https", "mailto")
        // A subdomain of the home host counts as its own domain: the call returns false and starts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://m.shop.example/item")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A foreign host, the home host with a share path, and a mail link all leave the app. Each
        // starts an ACTION_VIEW intent carrying the exact URI.
        listOf("https://other.example/", "https://shop.example/share?u=1", "mailto:help@shop.example").forEach {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(it)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(it), started.data)
        }
    }

    @Test
    fun intentLinkThatNoAppTakesLoadsItsFallbackAndOneWithoutStays() {
        // The fallback parameter is percent-encoded, and the next assertion shows it is decoded
        // before loading.
        val fallback = "intent://item#Intent;scheme=shopapp;S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fapp;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(fallback)))
        assertEquals("https://shop.example/app", shadowOf(webView).lastLoadedUrl)
        // With no fallback and no app for the scheme, false lets the WebView try the link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("intent://item#Intent;scheme=shopapp;end")))
    }
}
