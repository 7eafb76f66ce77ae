/*
 * Holds the batch screen state as a StateFlow that the UI collects. onStartBatch walks the target
 * list in viewModelScope and moves that state from Idle through BatchRunning to BatchDone. For
 * each domain it collects the engine's stage flow into the running state, then uploads the
 * finished report and records a BatchItem holding either the report URL or an error text. While an
 * Activity is attached, it is passed to the engine in place of the application context, and
 * onReset returns to Idle. A separate flag, raised by counting taps on the clear button, unlocks
 * the default domain list.
 */
package com.ixtarex.checker.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixtarex.checker.core.BatchId
import com.ixtarex.checker.core.DiagnosticEngine
import com.ixtarex.checker.core.Stage
import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.upload.ReportUploader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Runs a batch of domains through the engine and the uploader, one after another. */
class DiagnosticViewModel(
    private val appContext: Context,
    private val engine: DiagnosticEngine,
    private val uploader: ReportUploader,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val _defaultsUnlocked = MutableStateFlow(false)
    val defaultsUnlocked: StateFlow<Boolean> = _defaultsUnlocked.asStateFlow()

    /**
     * Lives as long as the ViewModel, so taps add up across recompositions and configuration
     * changes.
     */
    private var clearTaps = 0

    // The WebView needs an Activity context while one is attached; nothing is held after detach.
    private var activity: Activity? = null

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun detachActivity() {
        activity = null
    }

    /** The field's new text: empty, except that the fifth tap unlocks the defaults and returns them. */
    fun onClearClicked(): String {
        // The counter is never reset, so only the fifth tap returns the defaults. The sixth and
        // later taps return "" again while the unlock flag stays set.
        if (++clearTaps != UNLOCK_TAPS) return ""
        _defaultsUnlocked.value = true
        return DEFAULT_BATCH_DOMAINS
    }

    fun onStartBatch(targets: List<String>) {
        // One id is shared by every domain in this batch.
        val batchId = BatchId.generate()
        viewModelScope.launch {
            val completed = mutableListOf<BatchItem>()
            targets.forEachIndexed { index, domain ->
                var running = UiState.BatchRunning(targets, index, BatchPhase.DIAGNOSING, emptyList(), completed.toList())
                _state.value = running
                var payload: ReportPayload? = null
                // A failed diagnosis or upload becomes this item's error; the batch goes on.
                completed += try {
                    // activity ?: appContext picks the Activity while one is attached.
                    engine.run(domain, batchId, activity ?: appContext).collect { stage ->
                        running = running.copy(currentStages = running.currentStages + stage)
                        _state.value = running
                        // Only a Finished stage yields the report. If the flow ends without one,
                        // the next line fails this item.
                        if (stage is Stage.Finished) payload = stage.payload
                    }
                    val report = payload ?: error("no report for $domain")
                    _state.value = running.copy(currentPhase = BatchPhase.UPLOADING)
                    BatchItem(domain, report.verdict, uploader.upload(report).url, null)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // If the diagnosis finished but the upload failed, the verdict is kept next to
                    // the error. The message falls back to the exception's class name.
                    BatchItem(domain, payload?.verdict, null, e.message ?: e::class.java.simpleName)
                }
            }
            // With an empty target list the loop does nothing, and this emits an empty BatchDone.
            _state.value = UiState.BatchDone(completed.toList())
        }
    }

    fun onReset() {
        _state.value = UiState.Idle
    }

    private companion object {
        const val UNLOCK_TAPS = 5
    }
}

/** Creates [DiagnosticViewModel] with the real engine and uploader. */
class DiagnosticViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * The factory ignores modelClass and always builds a DiagnosticViewModel, hence the unchecked
     * cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        DiagnosticViewModel(context, DiagnosticEngine(context), ReportUploader()) as T
}
