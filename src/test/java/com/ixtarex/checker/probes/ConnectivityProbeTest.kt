/*
 * Tests ConnectivityProbe's private IP-literal check through reflection. It also maps each TCP
 * failure onto its error kind using real loopback sockets.
 */
package com.ixtarex.checker.probes

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectivityProbeTest {
    private val probe = ConnectivityProbe()

    private fun isNumericIp(ip: String): Boolean = ConnectivityProbe::class.java
        .getDeclaredMethod("isNumericIp", String::class.java).apply { isAccessible = true }
        .invoke(probe, ip) as Boolean

    @Test
    fun ipLiteralCheckAcceptsRealLiteralsOnly() {
        // IPv6 with a zone suffix and the IPv4-mapped form both count as literals.
        for (ip in listOf("127.0.0.1", "8.8.8.8", "255.255.255.255", "::1", "2001:db8::8a2e:370:7334", "fe80::1%wlan0", "::ffff:192.0.2.1")) {
            assertTrue(ip, isNumericIp(ip))
        }
        // Rejected in order: an out-of-range octet, too few parts, a host name, the empty string,
        // a five-digit group and nine groups.
        for (ip in listOf("256.1.1.1", "1.2.3", "example.com", "", "12345::", "1:2:3:4:5:6:7:8:9")) {
            assertFalse(ip, isNumericIp(ip))
        }
    }

    @Test
    fun tcpErrorsMapOntoTheirKinds() = runBlocking {
        // Binding port 0 and then closing the socket leaves a port that refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        val refused = probe.run("127.0.0.1", closedPort)
        assertEquals("connection_refused", refused.error)
        assertFalse(refused.success)
        assertEquals("no_ip", probe.run(null).error)
        // A host name and, on the next line, an out-of-range port both come back as io_error.
        assertEquals("io_error", probe.run("example.com").error)
        assertEquals("io_error", probe.run("127.0.0.1", 70000).error)
        // A bound, listening socket completes the connect through its backlog without any accept
        // call.
        ServerSocket(0).use { open -> assertTrue(probe.run("127.0.0.1", open.localPort).success) }
    }
}
