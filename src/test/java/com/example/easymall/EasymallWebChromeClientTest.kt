/*
 * Drives the chrome client that the screen installed and checks what the user sees or what
 * Robolectric recorded. It covers the progress bar's semantics, the activity-result round trip of
 * the file chooser, and where a new window's URL ends up. Engine calls are made inside runOnIdle,
 * so they run on the UI thread after recomposition settles.
 */
package com.example.easymall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class EasymallWebChromeClientTest : ScreenTest() {
    @Test
    fun progressMovesTheBarAndHundredEndsLoading() {
        composeRule.runOnIdle { chromeClient.onProgressChanged(webView, 40) }
        // At 40 percent the bar is determinate at 0.4 within 0..1.
        composeRule.onNode(progressBar).assert(
            SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.4f, 0f..1f))
        )
        composeRule.runOnIdle { chromeClient.onProgressChanged(webView, 100) }
        // At 100 the loading flag drops, so the bar leaves the tree.
        composeRule.onNode(progressBar).assertDoesNotExist()
    }

    @Test
    fun fileRequestsOpenTheChooserOneAtATimeAndGetTheChosenFilesOrNull() {
        val answers = mutableListOf<Array<Uri>?>()
        fun request() = composeRule.runOnIdle {
            chromeClient.onShowFileChooser(webView, { answers.add(it) }, chooserParams())
        }
        fun respond(resultCode: Int, data: Intent?) = composeRule.runOnIdle {
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, started.action)
            shadowOf(activity).receiveResult(started, resultCode, data)
        }
        val photo = Uri.parse("content://media/photo/1")
        assertTrue(request())
        // The second request answers the first with null, so answers holds that null before any
        // result comes back.
        assertTrue(request())
        assertEquals(listOf<Array<Uri>?>(null), answers)
        // Pops the first launch off Robolectric's queue, so respond picks up the second, live one.
        shadowOf(activity).nextStartedActivityForResult // the first, already answered
        // The shadowed parseResult turns OK plus data into a one-URI array, which goes to the
        // second callback as answers[1].
        respond(Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), answers[1])
        request()
        respond(Activity.RESULT_CANCELED, null)
        assertNull(answers[2])

        // With activity checking on, nothing resolves ACTION_GET_CONTENT, so the launch throws
        // ActivityNotFoundException. The request then returns false and its callback gets null at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(request())
        assertNull(answers[3])
    }

    private fun openWindow(url: String) = composeRule.runOnIdle {
        val transport = webView.WebViewTransport()
        // The message targets the main looper, so the sendToTarget inside onCreateWindow posts
        // there.
        val resultMsg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chromeClient.onCreateWindow(webView, false, true, resultMsg))
        val popup = transport.webView!!
        // Plays the popup's first navigation directly, as the engine would do after taking the
        // transport.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url))
    }

    @Test
    fun newWindowLinksFollowTheLinkRules() {
        activity.installViewer("https")
        // An own-domain URL comes back into the main WebView and starts no other app.
        openWindow("https://shop.example/promo")
        assertEquals("https://shop.example/promo", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        openWindow("https://other.example/")
        // A foreign domain goes to the installed viewer, and the main WebView keeps its previous
        // URL.
        assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).nextStartedActivity.data)
        assertEquals("https://shop.example/promo", shadowOf(webView).lastLoadedUrl)
    }
}
