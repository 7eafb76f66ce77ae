package com.ixtarex.checker.net

import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.OkHttpClient

/**
 * This client is built from a fresh builder, so it shares no connection pool with base. It has no
 * retry, so a failed upload connection is not silently resent.
 */
private val uploadClient: OkHttpClient = OkHttpClient.Builder()
    .dns(Dns.SYSTEM)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    .retryOnConnectionFailure(false)
    .build()

/**
 * Singleton HTTP client factory. Holds the application-scoped base build and
 * derives per-request clients and a short-timeout DoH client from it.
 */
object HttpClients {
    val base: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // newBuilder shares base's pool and dispatcher; only the read timeout drops to 5 s.
    fun dohClient(): OkHttpClient = base.newBuilder()
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Client for uploads. Uses [Dns.SYSTEM] and does not retry on connection failure.
     */
    fun forUpload(): OkHttpClient = uploadClient

    // The caller's DNS and listener replace base's. Connect drops to 5 s and read to 10 s, while
    // write stays at 15 s.
    fun build(dns: Dns, eventListener: EventListener): OkHttpClient = base.newBuilder()
        .dns(dns)
        .eventListener(eventListener)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}
