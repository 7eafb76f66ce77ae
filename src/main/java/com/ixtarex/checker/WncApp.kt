/*
 * Root composable that shows one screen per UiState and redraws whenever the view model's state
 * changes.
 */
package com.ixtarex.checker

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.ixtarex.checker.ui.BatchDoneScreen
import com.ixtarex.checker.ui.HomeScreen
import com.ixtarex.checker.ui.RunningScreen
import com.ixtarex.checker.viewmodel.DiagnosticViewModel
import com.ixtarex.checker.viewmodel.UiState

/**
 * 应用根 Composable：订阅状态流，按状态切换页面。
 *
 * BatchRunning 时拦截返回键，并提示用户。
 */
@Composable
fun WncApp(model: DiagnosticViewModel) {
    // Each new state value recomposes this function, which re-evaluates both the back handler and
    // the screen choice.
    val uiState by model.state.collectAsState()
    val ctx = LocalContext.current

    // Enabled only while a batch runs: it consumes back presses and shows a toast instead, so the
    // activity stays open mid-run.
    BackHandler(enabled = uiState is UiState.BatchRunning) {
        Toast.makeText(ctx, ctx.getString(R.string.running_back_blocked), Toast.LENGTH_SHORT).show()
    }

    when (val s = uiState) {
        is UiState.Idle -> HomeScreen(model)
        is UiState.BatchRunning -> RunningScreen(s)
        is UiState.BatchDone -> BatchDoneScreen(s.items, model)
    }
}
