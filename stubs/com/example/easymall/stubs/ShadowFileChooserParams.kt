// Stand-in for the page engine's part of a file upload. Robolectric has no WebView engine, and the
// platform's FileChooserParams.parseResult asks that engine for the chosen files; this shadow answers
// as an engine does: on RESULT_OK the URI of the result's data, else null.
package com.example.easymall.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = data?.data
            return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }
    }
}
