// Stand-in for the WebView renderer under Robolectric, whose own WebView loads nothing: a shadow of
// android.webkit.WebView. loadUrl of an http(s) URL hands the main document's request to the
// WebViewClient's shouldInterceptRequest on a worker thread (so the app's ResourceCollector, OkHttp
// and chosen DNS fetch it), then fires onPageStarted, onReceivedHttpError for a status of 400 or
// more, onProgressChanged(100), onReceivedTitle and onPageFinished on the main thread. Other URLs
// (about:blank) finish at once. evaluateJavascript answers the DOM-read script with the document's
// title and body text length, as the quoted JSON string a WebView returns. No script runs and no
// subresource is fetched. setFrame gives the WebView its frame through View's own setFrame, as a real
// renderer takes it, so a laid-out WebView has a size to draw a screenshot at.
package com.ixtarex.checker.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class RendererWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var document = ""

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        val client = webViewClient
        val chrome = webChromeClient
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            document = ""
            main.post { client?.onPageFinished(view, url) }
            return
        }
        val request = MainFrameRequest(Uri.parse(url), additionalHttpHeaders.orEmpty())
        thread(isDaemon = true, name = "renderer") {
            val response = client?.shouldInterceptRequest(view, request)
            val html = response?.data?.use { it.readBytes() }?.toString(charset(response.encoding ?: "utf-8")).orEmpty()
            main.post {
                client?.onPageStarted(view, url, null)
                if (response != null && response.statusCode >= 400) client?.onReceivedHttpError(view, request, response)
                document = html
                chrome?.onProgressChanged(view, 100)
                chrome?.onReceivedTitle(view, title())
                client?.onPageFinished(view, url)
            }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val text = document.substringAfter("<body", "").substringAfter('>').replace(Regex("<[^>]*>"), "")
        val json = "{\"t\":\"${title().replace("\"", "\\\"")}\",\"l\":${text.length}}"
        val quoted = "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        main.post { callback?.onReceiveValue(quoted) }
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    private interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    private fun title(): String = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL)
        .find(document)?.groupValues?.get(1).orEmpty()

    private class MainFrameRequest(private val uri: Uri, private val headers: Map<String, String>) : WebResourceRequest {
        override fun getUrl(): Uri = uri
        override fun isForMainFrame(): Boolean = true
        override fun isRedirect(): Boolean = false
        override fun hasGesture(): Boolean = false
        override fun getMethod(): String = "GET"
        override fun getRequestHeaders(): Map<String, String> = headers
    }
}
