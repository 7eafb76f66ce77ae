package com.ixtarex.checker.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixtarex.checker.core.DiagnosticEngine
import com.ixtarex.checker.pumpUntil
import com.ixtarex.checker.startStandIns
import com.ixtarex.checker.upload.ReportUploader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun runBatch(model: DiagnosticViewModel, targets: List<String>): List<BatchItem> {
        startStandIns()
        model.onStartBatch(targets)
        // The cast on the next line relies on this wait having seen BatchDone.
        pumpUntil { model.state.value is UiState.BatchDone }
        return (model.state.value as UiState.BatchDone).items
    }

    @Test
    fun batchRunsEachDomainAndUploadsItsReport() {
        val model = DiagnosticViewModelFactory(context).create(DiagnosticViewModel::class.java)
        val items = runBatch(model, listOf("site.example", "blocked.example"))
        assertEquals(listOf("site.example" to "ok", "blocked.example" to "dns_blocked"), items.map { it.targetDomain to it.verdict })
        // items[1] is blocked.example, since items keep the order of the targets. Its report is
        // fetched back from the URL its upload returned and must name that domain.
        val report = OkHttpClient().newCall(Request.Builder().url(items[1].reportUrl!!).build()).execute().use { it.body!!.string() }
        assertTrue(report, report.contains("\"target_domain\":\"blocked.example\""))
        model.onReset()
        assertEquals(UiState.Idle, model.state.value)
    }

    @Test
    fun failedDiagnosisOrUploadBecomesTheItemsErrorAndTheBatchGoesOn() {
        val server = MockWebServer()
        // The replies are used in order. "Bad Domain" fails its diagnosis before any upload, so
        // site.example takes this 201 and closed.example takes the 500 below.
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":"a","url":"https://r.test/a","created_at":1}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val uploader = ReportUploader(server.url("").toString().trimEnd('/'), "s3cret")
        val model = DiagnosticViewModel(context, DiagnosticEngine(context), uploader)
        val items = runBatch(model, listOf("site.example", "Bad Domain", "closed.example"))
        server.shutdown()
        assertEquals(BatchItem("site.example", "ok", "https://r.test/a", null), items[0])
        assertEquals(null, items[1].reportUrl)
        assertTrue(items[1].error!!.contains("invalid domain"))
        // A failed upload keeps the item's verdict, here ip_blocked, and leaves reportUrl null
        // with the status as its error.
        assertEquals(BatchItem("closed.example", "ip_blocked", null, "server_error: 500"), items[2])
    }

    @Test
    fun fifthClearTapUnlocksTheDefaults() {
        val model = DiagnosticViewModelFactory(context).create(DiagnosticViewModel::class.java)
        // Four taps return an empty string and keep the defaults locked. The fifth returns
        // DEFAULT_BATCH_DOMAINS, and a sixth is empty again.
        repeat(4) { assertEquals("", model.onClearClicked()) }
        assertEquals(false, model.defaultsUnlocked.value)
        assertEquals(DEFAULT_BATCH_DOMAINS, model.onClearClicked())
        assertEquals(true, model.defaultsUnlocked.value)
        assertEquals("", model.onClearClicked())
    }
}
