// Stand-in for the report server, on loopback: takes signed v2 report uploads (checks the size, the
// v2 contract, the timestamp and the HMAC signature over "timestamp:target_domain"), stores each
// report in memory and serves it back at its url, and serves the default domain list
// (stubs/defaults.json).
package com.ixtarex.checker.stubs

import com.ixtarex.checker.BuildConfig
import com.ixtarex.checker.config.DefaultsRepository
import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.upload.HmacSigner
import com.ixtarex.checker.upload.ReportUploader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ReportServer {
    val port = Settings.int("stubs.report_port", 8787)
    private const val MAX_BODY_BYTES = 2 * 1024 * 1024
    private const val MAX_SKEW_SECONDS = 300
    private val json = Json { ignoreUnknownKeys = true }
    private val reports = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    /** Starts once; a port already taken is taken as this stand-in already running. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = serveOnLoopback({ HttpServer.create(it, 16) }, port, ::handle)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path == ReportUploader.REPORTS_PATH -> upload(ex)
            ex.requestMethod == "GET" && path == DefaultsRepository.DEFAULTS_PATH ->
                send(ex, 200, "application/json", File(Settings.string("stubs.defaults", "stubs/defaults.json")).readBytes())
            ex.requestMethod == "GET" && path.startsWith("/r/") -> {
                val report = reports[path.removePrefix("/r/")]
                if (report == null) refuse(ex, 404, "not_found", "no such report")
                else send(ex, 200, "application/json", report.toByteArray())
            }
            else -> refuse(ex, 404, "not_found", "no such endpoint")
        }
    }

    private fun upload(ex: HttpExchange) {
        val body = ex.requestBody.readNBytes(MAX_BODY_BYTES + 1)
        if (body.size > MAX_BODY_BYTES) return refuse(ex, 413, "payload_too_large", "over $MAX_BODY_BYTES bytes")
        val text = body.decodeToString()
        val payload = try {
            json.decodeFromString(ReportPayload.serializer(), text)
        } catch (e: Exception) {
            return refuse(ex, 400, "invalid_payload", e.message ?: "not a v2 report")
        }
        val timestamp = ex.requestHeaders.getFirst(ReportUploader.HEADER_TIMESTAMP).orEmpty()
        val seconds = timestamp.toLongOrNull()
        if (seconds == null || abs(System.currentTimeMillis() / 1000 - seconds) > MAX_SKEW_SECONDS) {
            return refuse(ex, 401, "stale_timestamp", "timestamp more than $MAX_SKEW_SECONDS s off")
        }
        val expected = HmacSigner(Settings.string("stubs.hmac_secret", BuildConfig.HMAC_SECRET))
            .sign(timestamp, payload.targetDomain)
        val given = ex.requestHeaders.getFirst(ReportUploader.HEADER_SIGNATURE).orEmpty()
        if (!MessageDigest.isEqual(expected.toByteArray(), given.toByteArray())) {
            return refuse(ex, 401, "invalid_signature", "signature does not match")
        }
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        reports[id] = text
        val answer = buildJsonObject {
            put("id", id)
            put("url", "http://127.0.0.1:$port/r/$id")
            put("created_at", System.currentTimeMillis() / 1000)
        }
        send(ex, 201, "application/json", answer.toString().toByteArray())
    }

    private fun refuse(ex: HttpExchange, status: Int, error: String, message: String) {
        val body = buildJsonObject { put("error", error); put("message", message) }
        send(ex, status, "application/json", body.toString().toByteArray())
    }
}
