/*
 * Tests the DNS-over-HTTPS client, the OkHttp Dns built on it and the probe's rcode normalizing.
 * The MockWebServer decodes each request body as a DNS wire message and answers according to the
 * queried name.
 */
package com.ixtarex.checker.net

import com.ixtarex.checker.probes.DnsProbe
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.xbill.DNS.ARecord
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section

class DohTest {
    private val server = MockWebServer().apply {
        // Answers a.test with 192.0.2.7, fails b.test with HTTP 500, and gives NXDOMAIN otherwise.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The request body is the raw DNS query. toString(true) drops the trailing dot so
                // names compare as typed.
                val query = Message(request.body.readByteArray())
                val name = query.question.name.toString(true)
                if (name == "b.test") return MockResponse().setResponseCode(500)
                // The reply reuses the query's id and echoes its question.
                val answer = Message(query.header.id).apply { addRecord(query.question, Section.QUESTION) }
                if (name == "a.test") {
                    answer.addRecord(ARecord(query.question.name, 1, 60, InetAddress.getByName("192.0.2.7")), Section.ANSWER)
                } else {
                    answer.header.rcode = Rcode.NXDOMAIN
                }
                return MockResponse().setHeader("Content-Type", "application/dns-message").setBody(Buffer().write(answer.toWire()))
            }
        }
    }
    private val url = server.url("/dns-query").toString()
    private val http = OkHttpClient()

    @After
    fun stop() = server.shutdown()

    @Test
    fun dohClientReturnsAnswersAndRcodes() {
        // Wire pairs the rcode name with the answer addresses.
        assertEquals(Wire("NOERROR", listOf("192.0.2.7")), DohClient(http).queryA("a.test", url))
        assertEquals(Wire("NXDOMAIN", emptyList()), DohClient(http).queryA("c.test", url))
        // An HTTP failure surfaces as UnknownHostException rather than as an rcode.
        assertThrows(UnknownHostException::class.java) { DohClient(http).queryA("b.test", url) }
        // The first recorded request is the a.test query.
        assertEquals("application/dns-message", server.takeRequest().getHeader("Content-Type"))
    }

    @Test
    fun dohDnsResolvesOrThrowsUnknownHost() {
        val dns = DohDns(http, url)
        assertEquals(listOf(InetAddress.getByName("192.0.2.7")), dns.lookup("a.test"))
        // For DohDns, both NXDOMAIN and an HTTP failure end in UnknownHostException.
        assertThrows(UnknownHostException::class.java) { dns.lookup("c.test") }
        assertThrows(UnknownHostException::class.java) { dns.lookup("b.test") }
    }

    @Test
    fun rcodesOutsideTheKnownFourBecomeServfail() {
        assertEquals("NXDOMAIN", DnsProbe.normalizeRcode("NXDOMAIN"))
        // FORMERR is not among the rcodes kept, so it becomes SERVFAIL.
        assertEquals("SERVFAIL", DnsProbe.normalizeRcode("FORMERR"))
    }
}
