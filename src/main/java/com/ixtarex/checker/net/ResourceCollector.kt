/*
 * Intercepts WebView resource requests and replays GET and HEAD through an OkHttp client derived
 * from baseClient, with a fresh timing listener per call. Each replay reads the whole body into
 * memory, records a ResourceEntry with status, sizes, protocol, headers and timings, and hands
 * WebView a response built from those bytes. Other methods get a synthetic 405, and network
 * failures or any throwable from the inner path get a synthetic 503, each with a recorded entry.
 * Entries accumulate in one shared synchronized list that entries() copies on read.
 */
package com.ixtarex.checker.net

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.ixtarex.checker.model.ResourceEntry
import com.ixtarex.checker.model.ResourceTiming
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Collections
import okhttp3.OkHttpClient

/**
 * [WebResourceRequest] 拦截处理器。
 * 每个 WebView 请求都会拦截，用基于 baseClient 的 OkHttp 客户端（附带计时监听）替换内置网络栈，
 * 收集 ResourceEntry 到内部列表。
 */
class ResourceCollector(private val baseClient: OkHttpClient) {

    /**
     * Synchronized so that adds from concurrent intercept calls are individually guarded;
     * entries() copies it, so callers get a snapshot that later adds don't change.
     */
    private val _entries = Collections.synchronizedList(mutableListOf<ResourceEntry>())

    /** 收集到的所有资源条目（线程安全快照）。 */
    fun entries(): List<ResourceEntry> = _entries.toList()

    /**
     * Wrap 版 intercept —— 任何未捕获异常都在此兜底成 503 合成响应 + 失败记录。
     */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // Catches every Throwable, including one thrown while interceptInner records its own
        // entry; the fallback entry is added inside runCatching so a failure there still yields
        // the 503.
        return try {
            interceptInner(request)
        } catch (e: Throwable) {
            // 拦截器内部崩溃——记录、返回合成 503
            Log.w(TAG, "intercept failed url=${request.url} method=${request.method} " +
                "error=${e::class.simpleName}: ${e.message}")
            // 记录失败条目（方法提不到也记录）
            runCatching {
                // Status -1 with all-zero timings marks a request that failed before any
                // measurement; a missing URL becomes an empty string and a missing method becomes
                // "GET".
                _entries.add(ResourceEntry(
                    url = request.url?.toString() ?: "",
                    method = request.method ?: "GET",
                    status = -1,
                    requestSizeBytes = 0,
                    responseSizeBytes = 0,
                    timingMs = ResourceTiming(0, 0, 0, 0, 0, 0),
                    protocol = "n/a",
                    responseHeaders = emptyMap(),
                ))
            }
            syntheticErrorResponse(503, "Interceptor Error")
        }
    }

    private fun interceptInner(request: WebResourceRequest): WebResourceResponse? {
        // A request without a URL returns null, which leaves loading to WebView, and no entry is
        // recorded.
        val uri = request.url ?: return null
        val url = uri.toString()
        val method = request.method ?: "GET"
        // Upper-cased only for comparison, so "head" or "get" are accepted, while the entry keeps
        // the method as given.
        val methodUpper = method.uppercase()

        // 非 GET/HEAD：拦截并返回合成 405，避免 WebView 原生 DNS 兜底
        if (methodUpper != "GET" && methodUpper != "HEAD") {
            _entries.add(ResourceEntry(
                url = url, method = method, status = 405, requestSizeBytes = 0, responseSizeBytes = 0,
                timingMs = ResourceTiming(0, 0, 0, 0, 0, 0),
                protocol = "skipped", responseHeaders = emptyMap(),
            ))
            Log.d(TAG, "skip non-GET intercept url=$url method=$method " +
                "(synthetic 405 to prevent native DNS fallback)")
            // Return synthetic 405 instead of null so non-GET requests don't
            // fall through to WebView's native DNS.
            return syntheticErrorResponse(405, "Method Not Allowed")
        }

        // newBuilder shares baseClient's configuration but attaches this request's own listener,
        // so a snapshot reflects only this call.
        val timings = OkHttpTimings()
        val client = baseClient.newBuilder()
            .eventListener(timings)
            .build()

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
        // header() replaces any earlier value for the same name, so each WebView header name is
        // sent once.
        request.requestHeaders?.forEach { (k, v) -> requestBuilder.header(k, v) }
        // Set method explicitly so HEAD requests are actually sent as HEAD
        if (methodUpper == "HEAD") requestBuilder.head()

        val okRequest = requestBuilder.build()
        // 请求字节数：无 body 时记为 0
        val requestBytes = okRequest.body?.contentLength() ?: 0L

        return try {
            // use closes the response once the body is fully buffered; WebView then reads from an
            // in-memory stream that does not depend on the connection.
            client.newCall(okRequest).execute().use { response ->
                val bytes = response.body?.bytes() ?: ByteArray(0)
                val responseBytes = bytes.size.toLong()
                val protocol = response.protocol.toString()
                val status = response.code
                // Headers iterates as name/value pairs, so toMap keeps only the last value of a
                // repeated name such as Set-Cookie.
                val headers = response.headers.toMap()
                val timing = timings.snapshot()

                _entries.add(ResourceEntry(
                    url = url, method = method, status = status,
                    requestSizeBytes = requestBytes,
                    responseSizeBytes = responseBytes,
                    timingMs = timing,
                    protocol = protocol,
                    responseHeaders = headers,
                ))

                Log.d(TAG, "resource url=$url status=$status protocol=$protocol " +
                    "timing_total_ms=${timing.total}")

                val contentType = response.body?.contentType()
                // For "text/html; charset=ISO-8859-1" this gives mime "text/html" and encoding
                // "ISO-8859-1"; with no Content-Type it gives "application/octet-stream" and
                // "utf-8".
                val mime = contentType?.run { "${type}/${subtype}" } ?: "application/octet-stream"
                val encoding = contentType?.charset()?.name() ?: "utf-8"

                // An empty reason phrase, as HTTP/2 responses have, is replaced by "OK" because
                // WebResourceResponse rejects empty phrases.
                WebResourceResponse(
                    mime, encoding, status, response.message.ifEmpty { "OK" },
                    headers, bytes.inputStream()
                )
            }
        } catch (e: IOException) {
            // Only IOException is handled here; anything else propagates to intercept, whose entry
            // has zero timings instead of this partial snapshot.
            val timing = timings.snapshot()
            _entries.add(ResourceEntry(
                url = url, method = method, status = -1,
                requestSizeBytes = requestBytes, responseSizeBytes = 0,
                timingMs = timing, protocol = "n/a", responseHeaders = emptyMap(),
            ))
            Log.w(TAG, "resource IOException url=$url timing_total_ms=${timing.total} error=${e.message}")
            // 返回合成 503——阻止 WebView 原生 DNS 兜底
            syntheticErrorResponse(503, "Network Error")
        }
    }

    /**
     * Empty text/plain body, used for both 405 and 503 so WebView always receives a response
     * object from these paths.
     */
    private fun syntheticErrorResponse(statusCode: Int, reason: String): WebResourceResponse =
        WebResourceResponse(
            "text/plain", "utf-8", statusCode, reason,
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )

    companion object {
        private const val TAG = "WebViewProbe"
    }
}
