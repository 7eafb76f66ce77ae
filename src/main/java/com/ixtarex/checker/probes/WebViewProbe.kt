/*
 * Loads a URL in an offscreen Android WebView on the main thread and reports whether it loaded,
 * its final URL, load time, main-frame errors, the subresources a ResourceCollector recorded, the
 * title, body text length and a JPEG screenshot. run builds and later destroys its own WebView,
 * while runWithWebView reuses one the caller owns; both check their arguments and then switch to
 * Dispatchers.Main, where executeLoad does the work. executeLoad first navigates to about:blank,
 * then installs clients whose callbacks fill shared locals and complete two deferreds that the
 * coroutine awaits under timeouts. It then reads the DOM through JavaScript and draws the view
 * into a bitmap; any failure other than cancellation becomes a crashFallback result.
 */
package com.ixtarex.checker.probes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixtarex.checker.model.WebViewError
import com.ixtarex.checker.model.WebViewResult
import com.ixtarex.checker.net.HttpClients
import com.ixtarex.checker.net.ResourceCollector
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Dns

class WebViewProbe(private val context: Context) {

    /**
     * CONTRACT:
     * - Creates a fresh WebView on the main thread.
     * - Destroys the WebView on the same thread in finally.
     */
    suspend fun run(targetUrl: String, dns: Dns): WebViewResult {
        // Argument checks run on the caller's thread, so a bad URL throws IllegalArgumentException
        // before any main-thread work is dispatched.
        validateArgs(targetUrl, dns)
        return withContext(Dispatchers.Main) {
            executeOnMain(targetUrl, dns)
        }
    }

    /**
     * CONTRACT:
     * - Loads the URL in an existing WebView that is already initialised.
     * - Does not call the WebView constructor.
     * - Does not call WebView.destroy(); the caller manages its lifecycle.
     * - Does not call resetState().
     */
    suspend fun runWithWebView(
        webView: WebView,
        targetUrl: String,
        dns: Dns,
    ): WebViewResult {
        validateArgs(targetUrl, dns)
        return withContext(Dispatchers.Main) {
            // The WebView is touched only inside this main-dispatcher block, and the caller must
            // already have reset it if isolation is wanted.
            executeOnMainWithWebView(webView, targetUrl, dns)
        }
    }

    private fun validateArgs(targetUrl: String, dns: Dns) {
        require(targetUrl.isNotBlank()) { "targetUrl: must not be blank" }
        val scheme = targetUrl.substringBefore("://").lowercase()
        require(scheme in ALLOWED_SCHEMES) {
            "targetUrl: scheme '$scheme' is not allowed; only http/https are permitted"
        }
        require(dns != null) { "dns: required" }
    }

    /**
     * Resets WebView state between sequential URL visits.
     * Must be called on the main thread before each new URL load.
     * Every step is best-effort: a failure is logged and the next step still runs.
     */
    fun resetState(webView: WebView) {
        // Looper comparison rejects any non-main caller with IllegalStateException before any
        // WebView method runs.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "resetState must be called on main thread"
        }
        try {
            webView.clearCache(true)
            Log.i(TAG, "isolation_executed step=clearCache success=true")
        } catch (e: Exception) {
            Log.w(TAG, "isolation_executed step=clearCache success=false reason=${e.message}")
        }

        try {
            webView.clearHistory()
            Log.i(TAG, "isolation_executed step=clearHistory success=true")
        } catch (e: Exception) {
            Log.w(TAG, "isolation_executed step=clearHistory success=false reason=${e.message}")
        }

        try {
            webView.clearFormData()
            Log.i(TAG, "isolation_executed step=clearFormData success=true")
        } catch (e: Exception) {
            Log.w(TAG, "isolation_executed step=clearFormData success=false reason=${e.message}")
        }

        // Cookie and Storage are application-global singletons, not WebView-instance-specific.
        try {
            // removeAllCookies runs asynchronously with a null callback, and flush then asks the
            // manager to persist the cookie store.
            val cm = CookieManager.getInstance()
            cm.removeAllCookies(null)
            cm.flush()
            Log.i(TAG, "isolation_executed step=removeAllCookies success=true")
        } catch (e: Exception) {
            Log.w(TAG, "isolation_executed step=removeAllCookies success=false reason=${e.message}")
        }

        try {
            WebStorage.getInstance().deleteAllData()
            Log.i(TAG, "isolation_executed step=deleteAllStorage success=true")
        } catch (e: Exception) {
            Log.w(TAG, "isolation_executed step=deleteAllStorage success=false reason=${e.message}")
        }
    }

    private suspend fun executeOnMain(targetUrl: String, dns: Dns): WebViewResult {
        val webView = try {
            // Construction can throw (for example when the WebView provider cannot load), so it is
            // turned into a result instead of propagating.
            WebView(context)
        } catch (t: Throwable) {
            Log.e(TAG, "WebView construct failed: ${t::class.simpleName}: ${t.message}")
            return crashFallback("webview_construct_failed", t)
        }
        // This fresh view is reset before loading, which also clears the cookies and web storage
        // shared with every other WebView in the app.
        resetState(webView)
        try {
            return executeLoad(webView, targetUrl, dns)
        } finally {
            try {
                // Cleanup runs in finally on the main dispatcher, so the view is destroyed whether
                // executeLoad returns, falls back or is cancelled; a cleanup failure is only
                // logged and never replaces the result.
                webView.loadUrl("about:blank")
                webView.stopLoading()
                webView.destroy()
            } catch (t: Exception) {
                Log.w(TAG, "WebView cleanup error: ${t.message}")
            }
        }
    }

    private suspend fun executeOnMainWithWebView(webView: WebView, targetUrl: String, dns: Dns): WebViewResult {
        return executeLoad(webView, targetUrl, dns)
    }

    private suspend fun executeLoad(webView: WebView, targetUrl: String, dns: Dns): WebViewResult {
        // Overwrite the previous session with about:blank before the real load
        navigateBlankAndWait(webView)
        // ResourceCollector fetches through the same DNS as the probe
        val client = HttpClients.base.newBuilder().dns(dns).build()

        val collector = ResourceCollector(client)
        val errors = mutableListOf<WebViewError>()
        val finished = CompletableDeferred<Unit>()
        val progress100 = CompletableDeferred<Unit>()
        // loaded and pageTitle are plain locals written by the callbacks; this is sound because
        // the callbacks and this coroutine both run on the main thread.
        var loaded = false
        var pageTitle: String? = null

        try {
            webView.apply {
                // Software rendering and an explicit measure and layout at 720x1280 give the
                // unattached view a real size, which the later draw into a bitmap of webView.width
                // by webView.height depends on, since createBitmap rejects a zero dimension.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                layoutParams = ViewGroup.LayoutParams(VIEW_WIDTH, VIEW_HEIGHT)
                measure(
                    View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY),
                )
                layout(0, 0, VIEW_WIDTH, VIEW_HEIGHT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Network loads skip the HTTP cache so each probe fetches fresh content, and file
                // and content URLs stay disabled.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        // Progress at or above the threshold marks the page as loaded and releases
                        // the first await; complete is idempotent, so repeated calls at 80 or 100
                        // are harmless.
                        if (newProgress >= PROGRESS_READY_THRESHOLD) {
                            loaded = true
                            progress100.complete(Unit)
                        }
                    }

                    override fun onReceivedTitle(view: WebView, title: String?) {
                        pageTitle = title
                    }
                }
                // WebViewClient: must be WebViewClient for interceptRequest routing
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        val url = request.url.toString()
                        val scheme = url.substringBefore("://").lowercase()
                        // Requests with other schemes get null, which lets WebView load them
                        // itself; http and https go to the collector, whose returned response (or
                        // null) WebView then uses.
                        if (scheme !in ALLOWED_SCHEMES) return null
                        return collector.intercept(request)
                    }

                    override fun onReceivedHttpError(
                        view: WebView,
                        request: WebResourceRequest,
                        errorResponse: WebResourceResponse,
                    ) {
                        // Only main-frame failures are recorded, so a failed image or script does
                        // not show up in receivedErrors.
                        if (request.isForMainFrame) {
                            errors.add(WebViewError(errorResponse.statusCode, "http_error", request.url.toString()))
                        }
                    }

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        if (request.isForMainFrame) {
                            val code = error.errorCode
                            errors.add(WebViewError(code, "wv_error", request.url.toString()))
                        }
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        // A late finish of navigateBlankAndWait's about:blank is not the target's.
                        if (url == "about:blank") return
                        // The title from onReceivedTitle wins; the WebView's own title is used
                        // only when that callback never fired.
                        if (pageTitle == null) pageTitle = view.title
                        loaded = true
                        finished.complete(Unit)
                    }
                }
            }

            val start = System.currentTimeMillis()
            webView.loadUrl(targetUrl)
            try {
                // Both waits share the 18 s budget: if progress reaches the threshold at 12 s, the
                // 8 s drain is cut to the 6 s that remain, and a timeout there is caught and
                // logged instead of failing the probe.
                withTimeout(PAGE_LOAD_TIMEOUT_MS) {
                    progress100.await()
                    // After the progress threshold, give the page a bounded window to finish loading.
                    withTimeoutOrNull(POST_PROGRESS_DRAIN_MS) {
                        finished.await()
                    }
                    Log.i(TAG, "page_ready elapsed=${System.currentTimeMillis() - start}ms url=$targetUrl")
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "WebViewProbe timeout after ${PAGE_LOAD_TIMEOUT_MS}ms loaded=$loaded url=$targetUrl")
            }
            // Elapsed time covers the load and the waits, including a timeout, but not the DOM
            // read or screenshot that follow.
            val loadTimeMs = System.currentTimeMillis() - start

            val (domText, domLen) = readDom(webView)

            val screenshotBase64 = captureScreenshot(webView)

            // A timed-out page is still read and captured, so the result may hold partial content
            // with loaded left false.
            return WebViewResult(
                loaded = loaded,
                finalUrl = webView.url,
                loadTimeMs = loadTimeMs,
                resources = collector.entries(),
                receivedErrors = errors.toList(),
                title = pageTitle ?: domText,
                bodyTextLength = domLen,
                screenshotBase64 = screenshotBase64,
            )
        } catch (t: Throwable) {
            // Cancellation, including TimeoutCancellationException, is rethrown so the coroutine
            // stops instead of turning into a crash result.
            if (t is CancellationException) throw t
            Log.e(TAG, "WebView probe crashed: ${t::class.simpleName}: ${t.message}", t)
            // The fallback keeps whatever resources and main-frame errors had been gathered before
            // the failure.
            return crashFallback("webview_runtime_failed", t).copy(
                resources = collector.entries(),
                receivedErrors = errors.toList(),
            )
        }
    }

    private suspend fun navigateBlankAndWait(webView: WebView) {
        val blankFinished = CompletableDeferred<Unit>()
        try {
            // This temporary client replaces any earlier one and is itself replaced when
            // executeLoad installs its own, which is why that client ignores a late about:blank
            // finish.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    blankFinished.complete(Unit)
                }
            }
            webView.stopLoading()
            webView.loadUrl("about:blank")
            // A blank navigation that takes longer than 800 ms is only logged; the real load goes
            // ahead either way.
            val finished = withTimeoutOrNull(BLANK_NAV_TIMEOUT_MS) {
                blankFinished.await()
            }
            if (finished == null) {
                Log.w(TAG, "navigateBlankAndWait timeout after ${BLANK_NAV_TIMEOUT_MS}ms")
            }
        } catch (e: Exception) {
            Log.w(TAG, "navigateBlankAndWait failed: ${e.message}")
        }
    }

    private suspend fun readDom(webView: WebView): Pair<String?, Int> =
        suspendCancellableCoroutine { cont ->
            webView.evaluateJavascript(DOM_READ_SCRIPT, ValueCallback<String?> { raw ->
                val value = raw ?: run { cont.resume(null to 0); return@ValueCallback }
                // Worked example: raw "{\"t\":\"Home\",\"l\":42}" becomes {"t":"Home","l":42}
                // after unescaping and trimming to the outer braces, giving t = Home and l = 42; a
                // null raw value or a parse exception yields null and 0.
                val dec = try {
                    // evaluateJavascript returns the JSON string quoted and escaped
                    val unescaped = value.replace("\\\"", "\"").replace("\\n", " ")
                    val start = unescaped.indexOf('{'); val end = unescaped.lastIndexOf('}')
                    val json = if (start>=0 && end>start) unescaped.substring(start, end+1) else unescaped
                    // The lazy title match stops at the first "\",\"l\"" sequence, relying on the
                    // key order the script's JSON.stringify produces.
                    val t = Regex("\"t\":\"(.*?)\",\"l\"").find(json)?.groupValues?.get(1) ?: ""
                    val l = Regex("\"l\":(\\d+)").find(json)?.groupValues?.get(1)?.toInt() ?: 0
                    t to l
                } catch (e: Exception) { null to 0 }
                cont.resume(dec)
            })
        }

    /**
     * Builds a result for failures with errorCode -9999 and a description made of reason,
     * exception class and at most 200 characters of the message, which is empty when the message
     * is null.
     */
    private fun crashFallback(reason: String, t: Throwable): WebViewResult =
        WebViewResult(
            loaded = false,
            finalUrl = null,
            loadTimeMs = 0,
            resources = emptyList(),
            receivedErrors = listOf(
                WebViewError(
                    errorCode = -9999,
                    description = "$reason: ${t::class.simpleName}: ${t.message?.take(200).orEmpty()}",
                    url = null,
                )
            ),
            title = null,
            bodyTextLength = 0,
            screenshotBase64 = null,
        )

    // Capture a low-res JPEG screenshot aligned with the DOM read.
    // Any exception must NOT break the probe — fall back to null.
    private fun captureScreenshot(webView: WebView): String? {
        var bmp: Bitmap? = null
        try {
            // At 720x1280 the ARGB_8888 bitmap holds 720 × 1280 × 4 = 3,686,400 bytes before JPEG
            // compression.
            bmp = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            webView.draw(canvas)
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_JPEG_QUALITY, baos)
            return Base64.encodeToString(baos.toByteArray(), SCREENSHOT_BASE64_FLAGS)
        } catch (ss: Exception) {
            Log.w(TAG, "screenshot=null reason=${ss.message}")
            return null
        } finally {
            // recycle runs on both the success and the failure path, freeing the pixel memory once
            // the bytes are encoded or the capture fails.
            bmp?.recycle()
        }
    }

    companion object {
        private const val TAG = "WebViewProbe"
        private val ALLOWED_SCHEMES = setOf("http", "https")

        const val PAGE_LOAD_TIMEOUT_MS: Long = 18_000
        const val PROGRESS_READY_THRESHOLD: Int = 70
        const val BLANK_NAV_TIMEOUT_MS: Long = 800
        const val VIEW_WIDTH: Int = 720
        const val VIEW_HEIGHT: Int = 1280
        const val POST_PROGRESS_DRAIN_MS: Long = 8_000

        // Screenshot encoding constants.
        const val SCREENSHOT_JPEG_QUALITY: Int = 70
        /**
         * NO_WRAP keeps the Base64 output on a single line with no inserted newlines.
         */
        const val SCREENSHOT_BASE64_FLAGS: Int = Base64.NO_WRAP

        /**
         * The script returns a JSON string holding the document title and the length of the body's
         * innerText, defaulting to an empty title and 0 when the body is missing.
         */
        private const val DOM_READ_SCRIPT =
            "(function(){return JSON.stringify({t:document.title||'',l:(document.body&&document.body.innerText||'').length});})()"
    }

}
