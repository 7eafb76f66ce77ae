/*
 * Records System.nanoTime stamps from OkHttp call events and turns them into a ResourceTiming of
 * phase durations in milliseconds. Each callback overwrites a single field, so an instance must
 * serve only one call. snapshot derives each phase from a pair of stamps and reports 0 for any
 * phase whose start or end event never fired, such as DNS and connect on a pooled connection.
 */
package com.ixtarex.checker.net

import com.ixtarex.checker.model.ResourceTiming
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol

/**
 * [EventListener] capturing the OkHttp-native phase breakdown for a single Call.
 * Use one instance per request and read its [snapshot] after [Call.execute].
 */
class OkHttpTimings : EventListener() {

    /**
     * Zero marks an event that has not fired, and snapshot checks each stamp for > 0 before using
     * it.
     */
    private var callStartNs = 0L
    private var dnsStartNs = 0L
    private var dnsEndNs = 0L
    private var connectStartNs = 0L
    private var connectEndNs = 0L
    private var secureConnectStartNs = 0L
    private var secureConnectEndNs = 0L
    private var responseHeadersStartNs = 0L
    private var responseBodyEndNs = 0L

    override fun callStart(call: Call) {
        callStartNs = System.nanoTime()
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStartNs = System.nanoTime()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        dnsEndNs = System.nanoTime()
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartNs = System.nanoTime()
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        connectEndNs = System.nanoTime()
    }

    override fun secureConnectStart(call: Call) {
        secureConnectStartNs = System.nanoTime()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        secureConnectEndNs = System.nanoTime()
    }

    override fun responseHeadersStart(call: Call) {
        responseHeadersStartNs = System.nanoTime()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyEndNs = System.nanoTime()
    }

    /**
     * [callStartNs] is set when the call starts. Pass the time captured before [Call.execute]
     * for a [ResourceTiming.total] that includes work before the first network event;
     * a non-positive value falls back to [callStartNs].
     */
    fun snapshot(startNs: Long = callStartNs): ResourceTiming = ResourceTiming(
        dns = if (dnsStartNs > 0 && dnsEndNs > 0) toMs(dnsEndNs - dnsStartNs) else 0,
        tcp = if (connectStartNs > 0 && connectEndNs > 0) toMs(connectEndNs - connectStartNs) else 0,
        tls = if (secureConnectStartNs > 0 && secureConnectEndNs > 0)
            toMs(secureConnectEndNs - secureConnectStartNs) else 0,
        ttfb = run {
            // TTFB runs from TLS end when a handshake happened, otherwise from TCP connect end.
            // For example, TLS ending at 40 ms and headers starting at 95 ms gives 55 ms. With no
            // connect events, ttfb is 0.
            val tlsEndOrConnect = if (secureConnectEndNs > 0) secureConnectEndNs
            else if (connectEndNs > 0) connectEndNs else 0
            if (tlsEndOrConnect > 0 && responseHeadersStartNs > 0)
                toMs(responseHeadersStartNs - tlsEndOrConnect) else 0
        },
        download = if (responseHeadersStartNs > 0 && responseBodyEndNs > 0)
            toMs(responseBodyEndNs - responseHeadersStartNs) else 0,
        total = run {
            val t0 = if (startNs > 0) startNs else callStartNs
            // If the body has not finished, total is measured up to now, so a snapshot taken
            // mid-call or after a failure still gives the elapsed time.
            if (t0 > 0) toMs((if (responseBodyEndNs > 0) responseBodyEndNs else System.nanoTime()) - t0) else 0
        }
    )

    /**
     * Integer division truncates, so 1_999_999 ns becomes 1 ms.
     */
    private fun toMs(nanos: Long): Long = nanos / 1_000_000L
}
