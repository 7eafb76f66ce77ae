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
    startStandIns()
    val result = CompletableFuture<T>()
    thread {
        try {
            result.complete(runBlocking { block() })
        } catch (t: Throwable) {
            result.completeExceptionally(t)
        }
    }
    pumpUntil { result.isDone }
    return try {
        result.get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}

fun startStandIns() {
    SitesServer.start()
    ReportServer.start()
}

/** Pumps the main looper until [done], for a minute at most. */
fun pumpUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
