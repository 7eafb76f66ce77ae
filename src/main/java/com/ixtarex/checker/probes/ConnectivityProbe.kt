package com.ixtarex.checker.probes

import com.ixtarex.checker.model.TcpResult
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val CONNECT_TIMEOUT_MS: Int = 5_000

private val logger = Logger.getLogger("ConnectivityProbe")

/**
 * Raw TCP connect to an IP literal. No TLS at this step; it only answers
 * whether the device can reach this IP on this port.
 *
 * Error mapping:
 *   - SocketTimeoutException → `timeout`
 *   - ConnectException ("Connection refused") → `connection_refused`
 *   - any other IOException → `io_error`
 *
 * Logging: logs `tcp.start` at entry with host/port/timeout; logs
 * `tcp.end` at exit with success/rtt_ms/error and cause_message on failure.
 * rtt_ms counts the TCP connect only.
 */
class ConnectivityProbe {

    /**
     * Connect to [targetIp]:[port]. Null/blank [targetIp] short-circuits to
     * a failed TcpResult (no IP to dial). Runs on the IO dispatcher.
     */
    suspend fun run(
        targetIp: String?,
        port: Int = 443,
    ): TcpResult = withContext(Dispatchers.IO) {
        logger.info("tcp.start target_ip=$targetIp port=$port timeout_ms=$CONNECT_TIMEOUT_MS")
        if (targetIp.isNullOrBlank()) {
            logger.info("tcp.end target_ip=null success=false rtt_ms=null error=no_ip")
            return@withContext TcpResult(
                targetIp = null, port = port, success = false, rttMs = null, error = "no_ip",
            )
        }

        // Validate port range
        if (port <= 0 || port > 65535) {
            val result = TcpResult(
                targetIp = targetIp, port = port, success = false,
                rttMs = null, error = "io_error",
            )
            logger.info("tcp.end target_ip=$targetIp success=false rtt_ms=null error=io_error (port out of range: $port)")
            return@withContext result
        }

        // Validate IP literal format using string operations only
        if (!isNumericIp(targetIp)) {
            val result = TcpResult(
                targetIp = targetIp, port = port, success = false,
                rttMs = null, error = "io_error",
            )
            logger.info("tcp.end target_ip=$targetIp success=false rtt_ms=null error=io_error (non-numeric IP format)")
            return@withContext result
        }

        val start = System.nanoTime()
        try {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(targetIp, port),
                    CONNECT_TIMEOUT_MS,
                )
                val rtt = elapsedMs(start)
                val result = TcpResult(
                    targetIp = targetIp, port = port, success = true,
                    rttMs = rtt, error = null,
                )
                logger.info("tcp.end target_ip=$targetIp success=true rtt_ms=$rtt error=null")
                result
            }
        } catch (e: SocketTimeoutException) {
            val rtt = elapsedMs(start)
            logger.warning("tcp.end target_ip=$targetIp success=false rtt_ms=$rtt error=timeout cause_message=${e.message}")
            TcpResult(
                targetIp = targetIp, port = port, success = false,
                rttMs = rtt, error = "timeout",
            )
        } catch (e: ConnectException) {
            // ECONNREFUSED surfaces as ConnectException with "Connection
            // refused" in the message. Other ConnectExceptions (e.g. host
            // unreachable) get the `io_error` mapping.
            val rtt = elapsedMs(start)
            val errorKind = if (e.message?.contains("refused", ignoreCase = true) == true) {
                "connection_refused"
            } else {
                "io_error"
            }
            logger.warning("tcp.end target_ip=$targetIp success=false rtt_ms=$rtt error=$errorKind cause_message=${e.message}")
            TcpResult(
                targetIp = targetIp, port = port, success = false,
                rttMs = rtt, error = errorKind,
            )
        } catch (e: IOException) {
            val rtt = elapsedMs(start)
            logger.warning("tcp.end target_ip=$targetIp success=false rtt_ms=$rtt error=io_error cause_message=${e.message}")
            TcpResult(
                targetIp = targetIp, port = port, success = false,
                rttMs = rtt, error = "io_error",
            )
        }
    }

    private fun elapsedMs(startNs: Long): Long =
        (System.nanoTime() - startNs + 999_999L) / 1_000_000L

    /**
     * String-only IP literal check. Strips a zone id (`%`) before matching;
     * any exception counts as "not numeric".
     */
    private fun isNumericIp(ip: String): Boolean {
        return try {
            val trimmed = ip.trim()
            val noZone = trimmed.substringBefore('%')
            val ipv4Regex = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
            if (ipv4Regex.matches(noZone)) return true
            if (noZone.contains(':')) {
                return Regex("^[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}(:(\\d{1,3}\\.){3}\\d{1,3})?$").matches(noZone)
            }
            false
        } catch (_: Exception) {
            false
        }
    }
}
