/*
 * Exercises ReportUploader against a MockWebServer with a fixed secret. It covers a signed upload
 * whose signature the test recomputes, each server error answer with its UploadException, and the
 * retry count on dropped connections. failureOf queues the given responses and returns the
 * exception upload throws, failing the test if upload returns normally. Each mapped error needs
 * only one queued response because such answers end the upload on its first attempt.
 */
package com.ixtarex.checker.upload

import com.ixtarex.checker.model.DeviceInfo
import com.ixtarex.checker.model.DnsQueryResult
import com.ixtarex.checker.model.DnsTests
import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.model.TcpResult
import com.ixtarex.checker.model.Tests
import com.ixtarex.checker.model.TlsResult
import com.ixtarex.checker.model.WebViewDualResult
import com.ixtarex.checker.model.WebViewResult
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ReportUploaderTest {
    private val server = MockWebServer()
    /**
     * The trailing slash is trimmed so that the base URL plus REPORTS_PATH has one slash.
     */
    private val uploader = ReportUploader(server.url("").toString().trimEnd('/'), "s3cret")

    private val dns = DnsQueryResult(true, "NOERROR", listOf("127.0.0.1"), 1)
    private val page = WebViewResult(true, null, 1, emptyList(), emptyList(), "t", 1, null)
    /**
     * schema_version is not passed here, so the body check below needs the default value encoded.
     */
    private val payload = ReportPayload(
        batchId = "abcdefghjk", targetDomain = "site.example", dnsMode = "dual", verdict = "ok",
        tests = Tests(
            DnsTests(dns, dns, dns), TcpResult("127.0.0.1", 443, true, 1, null),
            TlsResult(true, "TLSv1.3", "TLS_AES_128_GCM_SHA256", emptyList(), null), WebViewDualResult(page, page),
        ),
        device = DeviceInfo("m", "15", 35, "1.0.20", "wifi", "en"), clientTimestamp = 1,
    )

    @After
    fun stop() = server.shutdown()

    @Test
    fun uploadIsSignedAndReturnsTheReportUrl() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":"a1","url":"https://r.test/a1","created_at":5}"""))
        assertEquals("https://r.test/a1", uploader.upload(payload).url)
        val request = server.takeRequest()
        assertEquals(ReportUploader.REPORTS_PATH, request.path)
        val timestamp = request.getHeader(ReportUploader.HEADER_TIMESTAMP)!!
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
        // The expected signature is HMAC-SHA256 with the secret over the timestamp, a colon and
        // the domain, written as lowercase hex.
        val expected = mac.doFinal("$timestamp:site.example".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, request.getHeader(ReportUploader.HEADER_SIGNATURE))
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"schema_version\":2") && body.contains("\"target_domain\":\"site.example\""))
    }

    private fun failureOf(vararg responses: MockResponse): UploadException {
        responses.forEach(server::enqueue)
        try {
            runBlocking { uploader.upload(payload) }
        } catch (e: UploadException) {
            return e
        }
        // fail throws, but as a Java void call the compiler cannot see that, so the throw
        // satisfies the return type.
        fail("no exception")
        throw AssertionError()
    }

    private fun answer(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun serverAnswersMapOntoUploadExceptions() {
        assertEquals(UploadException.InvalidSignature, failureOf(answer(401, """{"error":"invalid_signature"}""")))
        assertEquals(UploadException.StaleTimestamp, failureOf(answer(401, """{"error":"stale_timestamp"}""")))
        // A 413 with an empty body still maps.
        assertEquals(UploadException.PayloadTooLarge, failureOf(answer(413, "")))
        val bad = failureOf(answer(400, """{"error":"invalid_payload","message":"dnsMode"}""")) as UploadException.BadRequest
        assertEquals("invalid_payload" to "dnsMode", bad.error to bad.errorMessage)
        assertEquals(503, (failureOf(answer(503, "")) as UploadException.ServerError).httpCode)
        // A 200 whose JSON lacks the reply's fields becomes a MalformedResponse.
        assertTrue(failureOf(answer(200, "{}")) is UploadException.MalformedResponse)
    }

    @Test
    fun connectionFailureIsTriedThreeTimesInAll() {
        // Closes the socket before any reply, so post sees an IOException.
        val drop = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        assertTrue(failureOf(drop, drop, drop) is UploadException.Retryable)
        // Three drops bring three requests, and there is no fourth try.
        assertEquals(3, server.requestCount)
        server.enqueue(drop)
        server.enqueue(answer(201, """{"id":"a2","url":"https://r.test/a2","created_at":5}"""))
        // One drop and then a 201: the second attempt succeeds and its URL is returned.
        assertEquals("https://r.test/a2", runBlocking { uploader.upload(payload) }.url)
    }
}
