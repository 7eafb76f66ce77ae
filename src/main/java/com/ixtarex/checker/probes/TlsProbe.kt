/*
 * Runs one HTTPS HEAD request against a domain on the IO dispatcher and reports the negotiated TLS
 * version, cipher suite and peer certificates as a TlsResult. The given Dns and an OkHttp
 * EventListener are passed to HttpClients.build. The listener records the handshake when a secure
 * connection finishes. After the call returns, the response is closed unused and only that
 * recorded handshake is read. Failures become short error codes, logged through logTlsEnd, while
 * coroutine cancellation is rethrown.
 */
package com.ixtarex.checker.probes

import com.ixtarex.checker.model.TlsResult
import com.ixtarex.checker.net.HttpClients
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Request

private val logger = Logger.getLogger("TlsProbe")

class TlsProbe {
    suspend fun run(domain: String, dns: Dns): TlsResult = withContext(Dispatchers.IO) {
        logger.info("tls.start domain=$domain")

        // A blank domain would produce a URL with no host, so it is rejected before any client is
        // built and reported as io_error.
        if (domain.isBlank()) {
            logger.warning("tls.end domain=<blank> success=false error=io_error")
            return@withContext TlsResult(false, null, null, emptyList(), "io_error")
        }

        // The listener callback writes this during execute, and it is read after execute returns.
        var capturedHandshake: Handshake? = null
        val listener = object : EventListener() {
            // Every secure connect on the call overwrites the value, so the last handshake
            // reported is the one kept.
            override fun secureConnectEnd(call: Call, handshake: Handshake?) {
                capturedHandshake = handshake
            }
        }

        val client = HttpClients.build(dns, listener)
        val request = Request.Builder().url("https://$domain/").head().build()

        try {
            // Only the handshake captured by the listener matters; the response itself is discarded.
            client.newCall(request).execute().use { }
            val hs = capturedHandshake
            // A null value means the call completed without a handshake being reported, which
            // yields no_handshake.
            if (hs != null) {
                val certs = hs.peerCertificates.map { it.toCertModel() }
                val result = TlsResult(
                    true,
                    hs.tlsVersion.javaName,
                    hs.cipherSuite.javaName,
                    certs,
                    null
                )
                logger.info(
                    "tls.end domain=$domain success=true negotiated_version=${result.negotiatedVersion} cipher_suite=${result.cipherSuite} cert_count=${certs.size} error=null cause_class=null"
                )
                return@withContext result
            }
            logger.warning("tls.end domain=$domain success=false error=no_handshake cause_class=null")
            return@withContext TlsResult(false, null, null, emptyList(), "no_handshake")
        } catch (e: CancellationException) {
            logger.warning("tls.cancelled domain=$domain cause_message=${e.message}")
            throw e
        } catch (e: SSLPeerUnverifiedException) {
            logTlsEnd(domain, "ssl_peer_unverified", e)
            TlsResult(false, null, null, emptyList(), "ssl_peer_unverified")
        } catch (e: SSLHandshakeException) {
            logTlsEnd(domain, "tls_handshake_failed", e)
            TlsResult(false, null, null, emptyList(), "tls_handshake_failed")
        } catch (e: SocketTimeoutException) {
            logTlsEnd(domain, "timeout", e)
            TlsResult(false, null, null, emptyList(), "timeout")
        } catch (e: IllegalStateException) {
            logTlsEnd(domain, "io_error", e)
            TlsResult(false, null, null, emptyList(), "io_error")
        } catch (e: IOException) {
            logTlsEnd(domain, "io_error", e)
            TlsResult(false, null, null, emptyList(), "io_error")
        } catch (e: Exception) {
            logTlsEnd(domain, "io_error", e)
            TlsResult(false, null, null, emptyList(), "io_error")
        }
    }

    // This is the shared failure log line, carrying the exception's simple class name and message
    // for diagnosis.
    private fun logTlsEnd(domain: String, error: String, cause: Exception) {
        logger.warning(
            "tls.end domain=$domain success=false error=$error cause_class=${cause::class.java.simpleName} cause_message=${cause.message}"
        )
    }
}
