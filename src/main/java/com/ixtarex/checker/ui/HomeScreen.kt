/*
 * Shows a screen where the user enters a newline-separated list of targets, checks every line
 * against DOMAIN_REGEX, and passes the trimmed list to the view model's onStartBatch. The typed
 * text lives in saveable composable state, and both the buttons and the user's edits write to it.
 * The defaultsUnlocked flow decides which buttons appear under the field: a fill-default and clear
 * pair, or a single clear-list button. A language row at the top saves the chosen locale tag
 * through LocaleHelper and recreates the activity so the strings reload.
 */
package com.ixtarex.checker.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixtarex.checker.App
import com.ixtarex.checker.R
import com.ixtarex.checker.core.LocaleHelper
import com.ixtarex.checker.viewmodel.DiagnosticViewModel

@Composable
fun HomeScreen(viewModel: DiagnosticViewModel) {
    // rememberSaveable keeps the typed list when the activity is recreated, as applyLanguage does.
    // domainError uses plain remember, so it starts again as false after that.
    var targetDomain by rememberSaveable { mutableStateOf("") }
    var domainError by remember { mutableStateOf(false) }
    // collectAsState recomposes the screen on each new flow value, which swaps between the two
    // button layouts below.
    val unlocked by viewModel.defaultsUnlocked.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(
            text = stringResource(R.string.home_version, "1.0.20"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        LanguageSwitcher()
        Spacer(Modifier.height(16.dp))

        Text(stringResource(R.string.home_target_label), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = targetDomain,
            onValueChange = { targetDomain = it; domainError = false },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.home_target_placeholder)) },
            singleLine = false,
            maxLines = 10,
            minLines = 4,
            isError = domainError,
            supportingText = if (domainError) { { Text(stringResource(R.string.home_target_please_enter)) } } else null
        )
        Spacer(Modifier.height(8.dp))
        if (unlocked) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        targetDomain = App.instance.defaultsRepository.cached.joinToString("\n")
                        domainError = false
                    },
                    modifier = Modifier.weight(1f)
                ) { Text(stringResource(R.string.home_target_fill_default)) }
                OutlinedButton(
                    onClick = { targetDomain = ""; domainError = false },
                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                ) { Text(stringResource(R.string.home_target_clear)) }
            }
        } else {
            OutlinedButton(
                onClick = { targetDomain = viewModel.onClearClicked(); domainError = false },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.home_target_clear_list)) }
        }
        Spacer(Modifier.height(24.dp))
        // Recomputed on every recomposition. For example, "  x \n\n y" yields ["x", "y"]. Blank
        // lines are dropped, so input that is only whitespace leaves the start button disabled.
        val parsedTargets = targetDomain.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val hasTargets = parsedTargets.isNotEmpty()
        Button(
            onClick = {
                val invalid = parsedTargets.any { !DOMAIN_REGEX.matches(it) }
                if (invalid) {
                    domainError = true
                } else {
                    domainError = false
                    viewModel.onStartBatch(parsedTargets)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasTargets
        ) { Text(stringResource(R.string.home_target_start)) }
    }
}

@Composable
private fun LanguageSwitcher() {
    val context = LocalContext.current
    // The tag is read once and kept across recompositions. It shows a new value only because
    // applyLanguage recreates the activity after a change.
    val current = remember { LocaleHelper.currentTag(context) }
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LangChip(stringResource(R.string.lang_switch_en), current == LocaleHelper.LANG_EN) {
            applyLanguage(current, context, LocaleHelper.LANG_EN)
        }
        LangChip(stringResource(R.string.lang_switch_pt), current == LocaleHelper.LANG_PT) {
            applyLanguage(current, context, LocaleHelper.LANG_PT)
        }
    }
}

private fun applyLanguage(current: String, context: Context, tag: String) {
    // Tapping the language already in use returns early, so the locale is not saved again and no
    // recreation happens.
    if (tag == current) return
    LocaleHelper.saveLocale(context, tag)
    (context as? Activity)?.recreate()
}

@Composable
private fun LangChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected language is drawn as a filled primary-coloured button and the other as an
    // outlined one. Both call the same onClick.
    if (selected) {
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick) { Text(label) }
    }
}
