/*
 * Renders the results of a finished batch run in Jetpack Compose from the list of BatchItem values
 * it is given, keeping no state of its own. Counts, card text and colours are derived again from
 * that list on each recomposition. The screen passes the Context from LocalContext down to each
 * card, because click lambdas are not composable and cannot read it themselves. Every copy action
 * goes through the shared copyToClipboard helper, and the reset button is the only call back into
 * the view model.
 */
package com.ixtarex.checker.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.ixtarex.checker.R
import com.ixtarex.checker.viewmodel.BatchItem
import com.ixtarex.checker.viewmodel.DiagnosticViewModel

// ── Batch done ──────────────────────────────────────────────────────────────
// Shown after a batch run completes. Summary header followed by every
// domain's WNC URL (or the failure reason if the run errored), with
// per-item "Copy" and "Open" buttons.

@Composable
fun BatchDoneScreen(items: List<BatchItem>, viewModel: DiagnosticViewModel) {
    // Read once during composition so that the onClick lambdas below can show toasts and reach the
    // clipboard.
    val ctx = LocalContext.current
    // An item counts as imported only if it has a reportUrl, and every other item counts as
    // failed, even one with neither an error nor a verdict; for example, 5 items with 3 URLs give
    // "3, 2, 5" to the summary string.
    val importedCount = items.count { it.reportUrl != null }
    val failedCount = items.size - importedCount

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(stringResource(R.string.batch_done_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.batch_done_completed_summary, importedCount, failedCount, items.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = { viewModel.onReset() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.batch_done_action)) }

        Spacer(Modifier.height(8.dp))
        // Shown only when at least one URL exists, so the copy-all action never writes an empty
        // string to the clipboard.
        if (importedCount > 0) {
            // Builds one line per item that has a URL, as domain, tab, URL, joined by newlines and
            // skipping items without a URL; for example, a.com with u1 and b.com with no URL give
            // just "a.com\tu1".
            OutlinedButton(
                onClick = {
                    val all = items.mapNotNull { it.reportUrl?.let { url -> "${it.targetDomain}\t$url" } }.joinToString("\n")
                    copyToClipboard(ctx, "WNC URLs", all)
                    Toast.makeText(ctx, ctx.getString(R.string.batch_done_copied_all), Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.batch_done_copy_all)) }
        }

        Spacer(Modifier.height(16.dp))

        // Per-domain list
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key joins the index and the domain so that a domain appearing twice still gets a
            // distinct key, since LazyColumn throws on duplicate keys.
            itemsIndexed(items, key = { i, item -> "$i-${item.targetDomain}" }) { _, item ->
                BatchItemCard(item, ctx)
            }
        }
    }
}

/**
 * Builds one result card with a status row, a status line and, when a URL exists, the URL text
 * plus Copy and Open buttons.
 */
@Composable
private fun BatchItemCard(item: BatchItem, ctx: Context) {
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The error flag is passed separately so that an error outranks any verdict in the
                // dot's glyph and colour.
                VerdictDot(item.verdict, item.error != null)
                Spacer(Modifier.size(8.dp))
                Text(item.targetDomain, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(4.dp))
            // An error message wins over the verdict, and a verdict is shown uppercased, so
            // "dns_blocked" becomes "DNS_BLOCKED"; with neither, a dash is shown.
            val vtext = when {
                item.error != null -> item.error
                item.verdict != null -> item.verdict.uppercase()
                else -> "—"
            }
            // Uses the same green and red as VerdictDot, but "partial" and "unknown" fall through
            // to the neutral colour here while the dot turns amber, so edit both when changing
            // colours.
            val vcolor = when {
                item.error != null -> MaterialTheme.colorScheme.error
                item.verdict == "ok" -> Color(0xFF1A9F4A)
                item.verdict in listOf("dns_blocked", "ip_blocked", "tls_blocked") -> Color(0xFFD32F2F)
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(vtext, style = MaterialTheme.typography.bodySmall, color = vcolor)

            // Inside this branch reportUrl is treated as non-null, which lets it be passed
            // directly where a String is required.
            if (item.reportUrl != null) {
                Spacer(Modifier.height(8.dp))
                // Tapping the URL text does the same thing as the Copy button below it.
                Text(
                    item.reportUrl,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable {
                        copyToClipboard(ctx, "WNC URL", item.reportUrl)
                        Toast.makeText(ctx, ctx.getString(R.string.batch_done_copied_one), Toast.LENGTH_SHORT).show()
                    },
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = {
                        copyToClipboard(ctx, "WNC URL", item.reportUrl)
                        Toast.makeText(ctx, ctx.getString(R.string.batch_done_copied_one), Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.batch_done_copy_one)) }
                    Spacer(Modifier.size(8.dp))
                    TextButton(onClick = {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the
                            // context is not an Activity, and any exception, such as having no app
                            // to handle the URL, is turned into a toast instead of a crash.
                            val open = Intent(Intent.ACTION_VIEW, Uri.parse(item.reportUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctx.startActivity(open)
                        } catch (e: Exception) {
                            Toast.makeText(ctx, "No browser available", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(stringResource(R.string.batch_done_open_one)) }
                }
            }
        }
    }
}

/**
 * Chooses the glyph in priority order: error gives ✗, then "ok" gives ✓, then a null verdict gives
 * ?, and anything else gives •. "partial" and "unknown" get amber.
 */
@Composable
private fun VerdictDot(verdict: String?, hasError: Boolean) {
    val color = when {
        hasError -> MaterialTheme.colorScheme.error
        verdict == "ok" -> Color(0xFF1A9F4A)
        verdict in listOf("dns_blocked", "ip_blocked", "tls_blocked") -> Color(0xFFD32F2F)
        verdict in listOf("partial", "unknown") -> Color(0xFFD97706)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(if (hasError) "✗" else if (verdict == "ok") "✓" else if (verdict == null) "?" else "•", color = color, style = MaterialTheme.typography.titleMedium)
}

/**
 * Replaces the current primary clip with plain text, and the label is the description the system
 * shows for that clip.
 */
private fun copyToClipboard(ctx: Context, label: String, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
}
