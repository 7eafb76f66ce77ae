/*
 * Resolves host names for OkHttp through DNS-over-HTTPS and returns IPv4 addresses only. lookup
 * builds an A query and POSTs it to the fixed dohUrl with the supplied client. Every failure
 * becomes an UnknownHostException, the exception OkHttp's Dns interface uses for resolution
 * failures: a non-2xx HTTP status, a missing body, a non-NOERROR rcode, or an answer without A
 * records.
 */
package com.ixtarex.checker.net

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Type

private val DNS_MEDIA = "application/dns-message".toMediaType()

/**
 * DNS-over-HTTPS resolver implementing OkHttp's [Dns] interface.
 * Resolves A records only, by POSTing a wire-format query to [dohUrl] through [http].
 */
class DohDns(
    private val http: OkHttpClient,
    private val dohUrl: String
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        // The trailing dot makes the name absolute, so dnsjava does not treat it as relative to a
        // search domain.
        val name = Name.fromString(if (hostname.endsWith(".")) hostname else "$hostname.")
        val query = Message.newQuery(Record.newRecord(name, Type.A, DClass.IN)).toWire()
        val req = Request.Builder()
            .url(dohUrl)
            .addHeader("Accept", "application/dns-message")
            .post(query.toRequestBody(DNS_MEDIA))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw UnknownHostException("DoH rcode=HTTP${resp.code}")
            val bytes = resp.body?.bytes() ?: throw UnknownHostException("DoH empty body for $hostname")
            val msg = Message(bytes)
            if (msg.header.rcode != Rcode.NOERROR)
                throw UnknownHostException("DoH rcode=${Rcode.string(msg.header.rcode)} for $hostname")
            val ips = msg.getSection(org.xbill.DNS.Section.ANSWER).filterIsInstance<ARecord>().map { it.address }
            // An answer holding only CNAME or other record types yields an empty list, so it is
            // reported as a failure here rather than returned to OkHttp.
            if (ips.isEmpty()) throw UnknownHostException("DoH no A record for $hostname")
            return ips
        }
    }
}
