/*
 * Renders the progress view of a batch run for the target at currentIndex: a per-target elapsed
 * timer, one overall progress bar, a status row for each check stage and a short list of finished
 * results. Each recomposition rebuilds the view from the UiState.BatchRunning snapshot. The Stage
 * events received so far for the current target are mapped by computeProgress to a 0–5 milestone
 * and by the resolve functions to one StageStatus per row. Once the phase is UPLOADING, every
 * diagnostic row reads as succeeded whatever the events say. StageRow turns each status into an
 * icon beside its label.
 */
package com.ixtarex.checker.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixtarex.checker.R
import com.ixtarex.checker.core.Stage
import com.ixtarex.checker.viewmodel.BatchPhase
import com.ixtarex.checker.viewmodel.UiState
import kotlinx.coroutines.delay

/**
 * Interval between refreshes of the elapsed clock; the text shows tenths of a second, so it steps
 * about every quarter second rather than every tenth.
 */
private const val ELAPSED_TICK_MS = 250L

@Composable
fun RunningScreen(running: UiState.BatchRunning) {
    val total = running.targets.size
    // An index outside the target list yields an empty name rather than throwing.
    val current = running.targets.getOrNull(running.currentIndex).orEmpty()
    // Keyed on currentIndex, so the start time resets whenever the batch moves to the next target;
    // the timer measures the current target, not the whole batch.
    val batchStart = remember(running.currentIndex) { System.currentTimeMillis() }
    // Not keyed, so right after the index changes it can still hold a time older than the new
    // start; the clamp below keeps that negative gap at 0 until the next tick.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Cancelled and relaunched on each index change and stopped when the screen leaves
    // composition; each write to now triggers recomposition so the timer text updates.
    LaunchedEffect(running.currentIndex) {
        while (true) {
            delay(ELAPSED_TICK_MS)
            now = System.currentTimeMillis()
        }
    }
    val elapsedMs = (now - batchStart).coerceAtLeast(0L)
    val innerIndex = computeProgress(running.currentStages)
    val innerProgress =
        when (running.currentPhase) {
            BatchPhase.DIAGNOSING -> innerIndex
            BatchPhase.UPLOADING -> 5
        }
    // Each target counts for 6 progress units; an uploading target counts as fully done.
    val completedRuns = running.currentIndex
    val basePoints = completedRuns * 6.0f
    val phasePoints =
        when (running.currentPhase) {
            BatchPhase.UPLOADING -> 6.0f
            BatchPhase.DIAGNOSING -> innerProgress.toFloat()
        }
    // Example: with 4 targets at index 1, diagnosing with events up to DnsCompleted gives (6 + 2)
    // / 24 ≈ 0.33, and the same target uploading gives (6 + 6) / 24 = 0.5. Diagnosing tops out at
    // 5 of the 6 units, so the last unit only arrives with the upload phase.
    val overallProgress =
        ((basePoints + phasePoints) / (total * 6.0f)).coerceIn(0f, 1f)

    val dnsStatus = resolveDnsStatus(running.currentStages, running.currentPhase)
    val tcpStatus = resolveTcpStatus(running.currentStages, running.currentPhase)
    val tlsStatus = resolveTlsStatus(running.currentStages, running.currentPhase)
    val webviewStatus = resolveWebViewStatus(running.currentStages, running.currentPhase)
    val screenshotStatus = resolveScreenshotStatus(running.currentStages, running.currentPhase)
    // The upload row only ever shows running or pending here; it has no success or failure state
    // of its own.
    val uploadStatus =
        when (running.currentPhase) {
            BatchPhase.UPLOADING -> StageStatus.RUNNING
            BatchPhase.DIAGNOSING -> StageStatus.PENDING
        }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            text = stringResource(R.string.running_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The index is shown 1-based, so the first target reads as 1 of total.
            Text(
                text = stringResource(R.string.batch_progress_label, running.currentIndex + 1, total, current),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = formatElapsed(elapsedMs),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        LinearProgressIndicator(
            progress = { overallProgress },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(24.dp))
        StageRow(stringResource(R.string.running_stage_dns), dnsStatus)
        Spacer(modifier = Modifier.height(8.dp))
        StageRow(stringResource(R.string.running_stage_tcp), tcpStatus)
        Spacer(modifier = Modifier.height(8.dp))
        StageRow(stringResource(R.string.running_stage_tls), tlsStatus)
        Spacer(modifier = Modifier.height(8.dp))
        // The pass suffix is glued directly onto the WebView label, which is why it starts with
        // its own separator.
        StageRow(
            stringResource(R.string.running_stage_webview) +
                currentWebViewPassLabel(running.currentStages),
            webviewStatus,
        )
        Spacer(modifier = Modifier.height(8.dp))
        StageRow(stringResource(R.string.running_stage_screenshot), screenshotStatus)
        Spacer(modifier = Modifier.height(8.dp))
        StageRow(stringResource(R.string.batch_phase_upload), uploadStatus)

        if (running.completed.isNotEmpty()) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.running_completed_count, running.completed.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the five most recent results are listed, and takeLast keeps them in their
            // original order. A missing verdict shows as a dash, and an error is appended in
            // parentheses.
            running.completed.takeLast(5).forEach { item ->
                Text(
                    text =
                        "  • ${item.targetDomain}  →  ${item.verdict ?: "—"}" +
                            (item.error?.let { "  ($it)" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

private fun formatElapsed(elapsedMs: Long): String {
    // Example: 1234 ms becomes 1.234 and prints as "1.2s". String.format uses the default locale,
    // so the decimal separator may be a comma.
    val seconds = elapsedMs / 1000.0
    return String.format("%.1fs", seconds)
}

private fun currentWebViewPassLabel(stages: List<Stage>): String {
    val started = stages.filterIsInstance<Stage.WebViewPassStarted>()
    val completed = stages.filterIsInstance<Stage.WebViewPassCompleted>()
    val systemStarted = started.any { it.pass == "system" }
    val systemCompleted = completed.any { it.pass == "system" }
    val dohStarted = started.any { it.pass == "doh" }
    val dohCompleted = completed.any { it.pass == "doh" }
    // Checked from the latest pass state backwards. Once the DoH pass completes, the suffix
    // disappears. Between the end of the system pass and the start of DoH, a transition label is
    // shown. With no pass events at all, the suffix is empty.
    return when {
        dohCompleted -> ""
        dohStarted -> " — pass DoH"
        systemCompleted -> " — 切换中"
        systemStarted -> " — pass System"
        else -> ""
    }
}

/**
 * Later checks overwrite earlier ones, so the result is the furthest milestone present, not a
 * count. Events [Started, DnsCompleted] give 2, Finished alone gives 5, and an empty list gives 0.
 */
private fun computeProgress(stages: List<Stage>): Int {
    var completed = 0
    if (stages.any { it is Stage.Started }) completed = 1
    if (stages.any { it is Stage.DnsCompleted }) completed = 2
    if (stages.any { it is Stage.ConnectivityCompleted }) completed = 3
    if (stages.any { it is Stage.WebViewCompleted }) completed = 4
    if (stages.any { it is Stage.Finished }) completed = 5
    return completed
}

/**
 * Every resolver follows one pattern: pending until the predecessor event appears, running until
 * its own completion event, then decided by that event. DNS has no failure state here and turns to
 * success as soon as DnsCompleted is present.
 */
private fun resolveDnsStatus(stages: List<Stage>, phase: BatchPhase): StageStatus {
    if (phase == BatchPhase.UPLOADING) return StageStatus.SUCCESS
    val completed = stages.filterIsInstance<Stage.DnsCompleted>().firstOrNull()
    return when {
        stages.none { it is Stage.Started } -> StageStatus.PENDING
        completed != null -> StageStatus.SUCCESS
        else -> StageStatus.RUNNING
    }
}

private fun resolveTcpStatus(stages: List<Stage>, phase: BatchPhase): StageStatus {
    if (phase == BatchPhase.UPLOADING) return StageStatus.SUCCESS
    // TCP and TLS both read the same ConnectivityCompleted event. If several are present, only the
    // first one decides the result.
    val completed = stages.filterIsInstance<Stage.ConnectivityCompleted>().firstOrNull()
    return when {
        stages.none { it is Stage.DnsCompleted } -> StageStatus.PENDING
        completed == null -> StageStatus.RUNNING
        completed.tcpResult.success -> StageStatus.SUCCESS
        else -> StageStatus.FAILURE
    }
}

private fun resolveTlsStatus(stages: List<Stage>, phase: BatchPhase): StageStatus {
    if (phase == BatchPhase.UPLOADING) return StageStatus.SUCCESS
    val completed = stages.filterIsInstance<Stage.ConnectivityCompleted>().firstOrNull()
    return when {
        stages.none { it is Stage.DnsCompleted } -> StageStatus.PENDING
        completed == null -> StageStatus.RUNNING
        completed.tlsResult.success -> StageStatus.SUCCESS
        else -> StageStatus.FAILURE
    }
}

private fun resolveWebViewStatus(stages: List<Stage>, phase: BatchPhase): StageStatus {
    if (phase == BatchPhase.UPLOADING) return StageStatus.SUCCESS
    val completed = stages.filterIsInstance<Stage.WebViewCompleted>().firstOrNull()
    return when {
        // Waits for ConnectivityCompleted, so the WebView row stays pending while TCP and TLS are
        // still running, even if they end up failing.
        stages.none { it is Stage.ConnectivityCompleted } -> StageStatus.PENDING
        completed == null -> StageStatus.RUNNING
        completed.webViewResult.loaded -> StageStatus.SUCCESS
        else -> StageStatus.FAILURE
    }
}

private fun resolveScreenshotStatus(stages: List<Stage>, phase: BatchPhase): StageStatus {
    if (phase == BatchPhase.UPLOADING) return StageStatus.SUCCESS
    val completed = stages.filterIsInstance<Stage.Finished>().firstOrNull()
    return when {
        stages.none { it is Stage.WebViewCompleted } -> StageStatus.PENDING
        completed == null -> StageStatus.RUNNING
        // Success depends only on the system pass screenshot being non-null; no other pass is
        // consulted.
        completed.payload.tests.webview.system.screenshotBase64 != null ->
            StageStatus.SUCCESS
        else -> StageStatus.FAILURE
    }
}

@Composable
private fun StageRow(label: String, status: StageStatus) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Every icon is a fixed 24 dp box, so the labels line up whatever the status.
        when (status) {
            StageStatus.SUCCESS ->
                Text(
                    text = "✓",
                    modifier = Modifier.size(24.dp),
                    color = Color(0xFF4CAF50),
                    style = MaterialTheme.typography.titleMedium,
                )
            StageStatus.FAILURE ->
                Text(
                    text = "✗",
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleMedium,
                )
            StageStatus.RUNNING -> {
                // The infinite transition exists only while this row is running. When the status
                // changes, the branch leaves composition and the animation stops with it.
                val transition = rememberInfiniteTransition(label = "spin")
                val rotation by
                    transition.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec =
                            infiniteRepeatable(
                                animation = tween(1000, easing = LinearEasing),
                                repeatMode = RepeatMode.Restart,
                            ),
                        label = "rotation",
                    )
                Text(
                    text = "…",
                    modifier = Modifier.size(24.dp).rotate(rotation),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            StageStatus.PENDING ->
                Text(
                    text = "□",
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = label, style = MaterialTheme.typography.bodyLarge)
    }
}
