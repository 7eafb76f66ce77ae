/*
 * Turns a ReportPayload into JSON once, then posts it to the report server's reports path with a
 * timestamp header in seconds and a signature header built from that timestamp and the target
 * domain. upload makes up to three calls to post. Each post sends one request and turns the reply
 * into an UploadResponse or a specific UploadException. The retry loop and the status mapping both
 * run on the IO dispatcher because post blocks on execute.
 */
package com.ixtarex.checker.upload

import com.ixtarex.checker.BuildConfig
import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.net.HttpClients
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Signs a report and posts it to the report server; the server's answers map onto [UploadException]. */
class ReportUploader(
    private val baseUrl: String = BuildConfig.REPORT_BASE_URL,
    private val secret: String = BuildConfig.HMAC_SECRET,
    private val http: OkHttpClient = HttpClients.forUpload(),
) {
    suspend fun upload(payload: ReportPayload): UploadResponse = withContext(Dispatchers.IO) {
        // Encoded once, so every attempt resends the same bytes.
        val body = json.encodeToString(ReportPayload.serializer(), payload)
        // Only a connection failure is tried again, three attempts in all.
        repeat(ATTEMPTS - 1) {
            try {
                // An exception that is not an IOException leaves upload at once, so a mapped
                // server answer ends the call on the first try.
                return@withContext post(body, payload.targetDomain)
            } catch (_: IOException) {
            }
        }
        // This is the last attempt. In this file Retryable is raised only here, wrapping this
        // attempt's IOException.
        try {
            post(body, payload.targetDomain)
        } catch (e: IOException) {
            throw UploadException.Retryable(e)
        }
    }

    private fun post(body: String, targetDomain: String): UploadResponse {
        // Recomputed on each attempt, so a retry carries a fresh timestamp and signature. For
        // example, 12345678 ms gives "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val request = Request.Builder()
            .url("$baseUrl$REPORTS_PATH")
            .header(HEADER_TIMESTAMP, timestamp)
            .header(HEADER_SIGNATURE, HmacSigner(secret).sign(timestamp, targetDomain))
            .post(body.toRequestBody(JSON_MEDIA))
            .build()
        // The body is read before the status check, so the success and error branches parse the
        // same text. A missing body reads as empty.
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                return try {
                    json.decodeFromString(UploadResponse.serializer(), text)
                } catch (e: Exception) {
                    throw UploadException.MalformedResponse(e)
                }
            }
            // A body that is not JSON, or is JSON but not an object, leaves error null and code
            // empty.
            val error = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull()
            val code = error?.get("error")?.jsonPrimitive?.content.orEmpty()
            throw when {
                // A 401 with any other error code, or none, falls through to ServerError(401).
                resp.code == 401 && code == "invalid_signature" -> UploadException.InvalidSignature
                resp.code == 401 && code == "stale_timestamp" -> UploadException.StaleTimestamp
                // A 413 maps to PayloadTooLarge whatever its body says.
                resp.code == 413 -> UploadException.PayloadTooLarge
                resp.code == 400 ->
                    UploadException.BadRequest(code, error?.get("message")?.jsonPrimitive?.content.orEmpty())
                else -> UploadException.ServerError(resp.code)
            }
        }
    }

    companion object {
        const val REPORTS_PATH = "/v2/reports"
        const val HEADER_TIMESTAMP = "X-Timestamp"
        const val HEADER_SIGNATURE = "X-Signature"
        private const val ATTEMPTS = 3
        private val JSON_MEDIA = "application/json".toMediaType()
        /**
         * encodeDefaults puts fields left at their default values into the body. ignoreUnknownKeys
         * lets extra reply fields pass decoding.
         */
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
