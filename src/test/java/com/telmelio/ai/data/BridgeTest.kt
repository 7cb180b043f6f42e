/*
 * Sends JSON messages to VALLANIXBridgeHandler the way the page would, and reads the replies by
 * inspecting the JavaScript last evaluated on the WebView. ShareBridgeHandler registers its
 * handlers on the bridge as the bridge is built, so a "share" call reaches it. An unknown method
 * name produces an error reply. Replies may be evaluated after handleMessage returns, so lastJs
 * polls until some script has run.
 */
package com.telmelio.ai.data

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.telmelio.ai.AppRule
import com.telmelio.ai.bridge.ShareBridgeHandler
import com.telmelio.ai.utils.VALLANIXBridgeHandler
import com.telmelio.ai.waitUntil
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web view's JS bridge: replies reach the page's callback, images are shared via the FileProvider. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @get:Rule
    val rule = AppRule()

    /**
     * The activity is set up before the WebView is made its content view, which gives the bridge a
     * live view to evaluate script on.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val webView = WebView(activity).also { activity.setContentView(it) }
    private val bridge = VALLANIXBridgeHandler(activity, webView).also {
        ShareBridgeHandler(activity, activity).registerHandlers(it)
    }

    private fun lastJs(): String {
        waitUntil { shadowOf(webView).lastEvaluatedJavascript != null }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun sharedImageGoesThroughTheFileProvider() {
        // Encodes a 4×4 bitmap as PNG, then as Base64 with NO_WRAP so it contains no line breaks
        // and fits inside one JSON string.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)

        bridge.handleMessage("""{"method":"share","params":{"imageBase64":"$image"},"callbackId":"c1"}""")

        // The started activity is a chooser. Its EXTRA_INTENT wraps the send intent, and that
        // intent's EXTRA_STREAM carries the content URI.
        val chooser = shadowOf(activity).nextStartedActivity
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the authority and folder are compared. The file name after the last slash is not
        // checked.
        assertEquals("content://com.telmelio.ai.fileprovider/share_images/", uri.toString().substringBeforeLast('/') + "/")
        // On success the callback gets null as its error argument and the result through jsonStr.
        assertTrue(lastJs().contains("_VALLANIXBridge_handleCallback('c1', null, jsonStr)"))
    }

    @Test
    fun errorTextWithQuotesStaysOneJsString() {
        // No handler matches this name, and the apostrophe in it tests how the error text is
        // quoted.
        bridge.handleMessage("""{"method":"it's","params":{},"callbackId":"c2"}""")

        val js = lastJs()
        assertTrue(js, js.contains("""_VALLANIXBridge_handleCallback('c2', "{\"code\":-404,\"message\":\"Handler not found: it\\u0027s\"}", null)"""))
    }
}
