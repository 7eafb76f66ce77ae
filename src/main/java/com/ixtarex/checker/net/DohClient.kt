/*
 * Sends one DNS A-record query over HTTPS and reports the outcome without failing on DNS errors.
 * queryA validates the host, then gets a wire-format query from buildQuery. It POSTs that query to
 * the given URL through the injected OkHttp client and parses the reply with dnsjava into a Wire
 * holding the rcode name and the A addresses. HTTP failures and missing bodies throw
 * UnknownHostException, but a non-NOERROR rcode does not.
 */
package com.ixtarex.checker.net

import java.net.UnknownHostException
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

private val DNS_MESSAGE_MEDIA_TYPE = "application/dns-message".toMediaType()

class DohClient(private val http: OkHttpClient) {

    fun queryA(host: String, dohUrl: String): Wire {
        require(host.isNotBlank()) { "targetDomain: must not be blank" }
        // 253 characters is the longest DNS name in text form, so longer input is rejected before
        // any network call.
        require(host.length <= 253) { "targetDomain: length must be ≤ 253" }
        val wire = buildQuery(host)
        val req = Request.Builder()
            .url(dohUrl)
            .addHeader("Accept", "application/dns-message")
            .post(wire.toRequestBody(DNS_MESSAGE_MEDIA_TYPE))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw UnknownHostException("DoH HTTP ${resp.code}")
            val body = resp.body ?: throw UnknownHostException("DoH empty body")
            val msg = Message(body.bytes())
            // The rcode is kept as text rather than checked, so NXDOMAIN or SERVFAIL still return
            // a Wire, with an empty address list.
            val rcodeStr = Rcode.string(msg.header.rcode)
            val ips = msg.getSection(org.xbill.DNS.Section.ANSWER)
                .filterIsInstance<ARecord>()
                .map { it.address.hostAddress.orEmpty() }
                .filter { it.isNotEmpty() }
            return Wire(rcodeStr, ips)
        }
    }

    private fun buildQuery(host: String): ByteArray {
        // A trailing dot makes the name absolute for dnsjava, so "example.com" becomes
        // "example.com.".
        val name = Name.fromString(if (host.endsWith(".")) host else "$host.")
        return Message.newQuery(Record.newRecord(name, Type.A, DClass.IN))
            .toWire()
    }
}
