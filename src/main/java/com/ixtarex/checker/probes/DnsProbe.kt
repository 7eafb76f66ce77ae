/*
 * Resolves one domain three ways at once and packs the outcomes into a single DnsTests: through
 * the platform resolver on the IO dispatcher, and through two DNS-over-HTTPS A queries that share
 * one DohClient built on the injected OkHttpClient. Each lookup times itself from just before its
 * dispatcher switch. Each lookup also turns every non-cancellation exception into a failed
 * DnsQueryResult instead of throwing, so one failing resolver does not abort the others. Only the
 * system path records the configured DNS servers; DoH results carry null there.
 */
package com.ixtarex.checker.probes

import com.ixtarex.checker.model.DnsQueryResult
import com.ixtarex.checker.model.DnsTests
import com.ixtarex.checker.net.DohClient
import com.ixtarex.checker.net.SystemDns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Compares system DNS (via [InetAddress.getAllByName]) against two DoH resolvers
 * (via [com.ixtarex.checker.net.DohClient]) — Cloudflare + Google. All three run
 * in parallel.
 */
class DnsProbe(private val http: OkHttpClient) {

    /**
     * [targetDomain]: DNS name to resolve. Must not be blank and must be ≤ 253 chars;
     * violating either throws [IllegalArgumentException].
     */
    suspend fun run(targetDomain: String): DnsTests {
        require(targetDomain.isNotBlank()) { "targetDomain: must not be blank" }
        // 253 is the maximum length of a DNS domain name in text form.
        require(targetDomain.length <= 253) { "targetDomain: length must be ≤ 253" }

        val doh = DohClient(http)
        // coroutineScope returns only after all three children finish; if one throws, the others
        // are cancelled and the exception propagates out of run.
        return coroutineScope {
            val systemDeferred = async { querySystem(targetDomain) }
            val cloudflareDeferred = async { queryDoh(targetDomain, CLOUDFLARE_DOH, doh) }
            val googleDeferred = async { queryDoh(targetDomain, GOOGLE_DOH, doh) }
            DnsTests(
                system = systemDeferred.await(),
                dohCloudflare = cloudflareDeferred.await(),
                dohGoogle = googleDeferred.await(),
            )
        }
    }

    private suspend fun querySystem(host: String): DnsQueryResult {
        val startNs = System.nanoTime()
        return withContext(Dispatchers.IO) {
            // Captured before the lookup, so even a failed result shows which servers were
            // configured when the query began.
            val serversAtQueryTime = SystemDns.currentDnsServers()
            try {
                val addresses: Array<InetAddress> = InetAddress.getAllByName(host)
                // A null hostAddress becomes an empty string and is then filtered out, so answers
                // holds only non-empty textual addresses.
                val answers = addresses.map { it.hostAddress ?: "" }.filter { it.isNotEmpty() }
                // Integer division truncates nanoseconds to whole milliseconds, e.g. 2_499_999 ns
                // gives 2 ms; the time spent waiting for the IO dispatcher is included.
                val elapsed = (System.nanoTime() - startNs) / 1_000_000
                DnsQueryResult(
                    success = true,
                    rcode = "NOERROR",
                    answers = answers,
                    elapsedMs = elapsed,
                    configuredServers = serversAtQueryTime,
                )
            } catch (ce: CancellationException) {
                // Rethrown first so that coroutine cancellation is not caught by the generic
                // Exception branch and reported as a lookup failure.
                throw ce
            } catch (e: UnknownHostException) {
                val elapsed = (System.nanoTime() - startNs) / 1_000_000
                DnsQueryResult(
                    success = false,
                    rcode = "NXDOMAIN",
                    answers = emptyList(),
                    elapsedMs = elapsed,
                    configuredServers = serversAtQueryTime,
                )
            } catch (e: Exception) {
                // Every other exception, whatever its cause, is labelled TIMEOUT.
                val elapsed = (System.nanoTime() - startNs) / 1_000_000
                DnsQueryResult(
                    success = false,
                    rcode = "TIMEOUT",
                    answers = emptyList(),
                    elapsedMs = elapsed,
                    configuredServers = serversAtQueryTime,
                )
            }
        }
    }

    private suspend fun queryDoh(host: String, dohUrl: String, doh: DohClient): DnsQueryResult {
        val startNs = System.nanoTime()
        return withContext(Dispatchers.IO) {
            try {
                val wire = doh.queryA(host, dohUrl)
                val elapsed = (System.nanoTime() - startNs) / 1_000_000
                // Any rcode other than NOERROR is reported as ok=false with no answers.
                val normalizedRcode = normalizeRcode(wire.rcode)
                // "NXDOMAIN" passes through unchanged, while an unlisted code such as "FORMERR"
                // becomes "SERVFAIL"; either way ok is false.
                val ok = normalizedRcode == "NOERROR"
                DnsQueryResult(
                    success = ok,
                    rcode = normalizedRcode,
                    answers = if (ok) wire.answers else emptyList(),
                    elapsedMs = elapsed,
                    configuredServers = null,
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                val elapsed = (System.nanoTime() - startNs) / 1_000_000
                DnsQueryResult(
                    success = false,
                    rcode = "TIMEOUT",
                    answers = emptyList(),
                    elapsedMs = elapsed,
                    configuredServers = null,
                )
            }
        }
    }

    companion object {
        private const val CLOUDFLARE_DOH = "https://cloudflare-dns.com/dns-query"
        internal const val GOOGLE_DOH = "https://dns.google/dns-query"

        /**
         * Membership is an exact, case-sensitive string match, so "noerror" would be mapped to
         * SERVFAIL.
         */
        private val ALLOWED_RCODES = setOf("NOERROR", "NXDOMAIN", "SERVFAIL", "REFUSED")

        /**
         * Clamps any [rcode] not among NOERROR, NXDOMAIN, SERVFAIL, REFUSED
         * to `"SERVFAIL"`.
         */
        internal fun normalizeRcode(rcode: String): String =
            if (rcode in ALLOWED_RCODES) rcode else "SERVFAIL"
    }
}
