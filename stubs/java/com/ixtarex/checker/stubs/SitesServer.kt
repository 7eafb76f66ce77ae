// Stand-in for the DoH resolvers (Cloudflare's and Google's) and for the target sites: one HTTPS
// server on loopback with a certificate made at start (stubs/certs.sh). A POST of an RFC 8484
// application/dns-message A query is answered from a hosts table (stubs/doh-hosts.txt, NXDOMAIN for
// a name it lacks); every other request gets a small HTML page whose title and body name the host.
package com.ixtarex.checker.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.xbill.DNS.ARecord
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section

object SitesServer {
    val port = Settings.int("stubs.sites_port", 443)
    private var server: HttpsServer? = null

    /** Starts once; a port already taken is taken as this stand-in already running. */
    @Synchronized
    fun start() {
        if (server != null) return
        val hosts = Settings.hostsTable(Settings.string("stubs.doh_hosts", "stubs/doh-hosts.txt"))
        server = serveOnLoopback({ address ->
            HttpsServer.create(address, 16).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }
        }, port) { handle(it, hosts) }
    }

    private fun handle(ex: HttpExchange, hosts: Map<String, String>) {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (ex.requestMethod == "POST" && type.startsWith("application/dns-message")) {
            val query = Message(ex.requestBody.readBytes())
            val answer = Message(query.header.id).apply {
                header.setFlag(Flags.QR.toInt())
                header.setFlag(Flags.RD.toInt())
                header.setFlag(Flags.RA.toInt())
                addRecord(query.question, Section.QUESTION)
            }
            val name = query.question.name.toString(true).lowercase()
            val ip = hosts[name]
            if (ip == null) {
                answer.header.rcode = Rcode.NXDOMAIN
            } else {
                answer.addRecord(ARecord(query.question.name, query.question.dClass, 60, InetAddress.getByName(ip)), Section.ANSWER)
            }
            send(ex, 200, "application/dns-message", answer.toWire())
            return
        }
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val page = "<!doctype html><html><head><title>$host</title></head>" +
            "<body><h1>$host</h1><p>The page of $host, served on this machine.</p></body></html>"
        send(ex, 200, "text/html; charset=utf-8", page.toByteArray())
    }

    private fun sslContext(): SSLContext {
        val password = Settings.string("stubs.keystore_password", "changeit").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            File(Settings.string("stubs.keystore", "target/stubs/server.p12")).inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

/** Serves [handle] on 127.0.0.1:[port] on daemon threads; null when the port is taken. */
internal fun <S : HttpServer> serveOnLoopback(create: (InetSocketAddress) -> S, port: Int, handle: (HttpExchange) -> Unit): S? {
    val server = try {
        create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port))
    } catch (_: BindException) {
        return null
    }
    server.createContext("/") { ex -> ex.use(handle) }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    server.start()
    return server
}

internal fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    ex.responseBody.use { it.write(body) }
}
