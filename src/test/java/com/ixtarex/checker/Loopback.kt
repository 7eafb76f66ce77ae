package com.ixtarex.checker

import android.os.Looper
import com.ixtarex.checker.stubs.ReportServer
import com.ixtarex.checker.stubs.SitesServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] on a worker thread with the loopback stand-ins up, pumping the main looper
 * meanwhile as the app's main thread would (the WebView probe runs there).
 */
fun <T> onWorker(block: suspend () -> T): T {
    SitesServer.start()
    ReportServer.start()
    val result = CompletableFuture<T>()
    thread {
        try {
            result.complete(runBlocking { block() })
        } catch (t: Throwable) {
            result.completeExceptionally(t)
        }
    }
    val deadline = System.currentTimeMillis() + 60_000
    while (!result.isDone) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return try {
        result.get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}
