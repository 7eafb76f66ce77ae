package com.ixtarex.checker.viewmodel

import com.ixtarex.checker.core.Stage

/** UI-state model: idle, a batch in progress, or a finished batch. */
sealed interface UiState {
    /**
     * Being a data object, Idle is one shared instance with value equality and readable toString.
     */
    data object Idle : UiState
    data class BatchRunning(
        val targets: List<String>,
        val currentIndex: Int,
        val currentPhase: BatchPhase,
        val currentStages: List<Stage>,
        val completed: List<BatchItem>,
    ) : UiState
    data class BatchDone(val items: List<BatchItem>) : UiState
}
