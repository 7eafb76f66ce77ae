/*
 * Enumerates the two batch phases, DIAGNOSING and UPLOADING, with no fields or behaviour.
 */
package com.ixtarex.checker.viewmodel

enum class BatchPhase { DIAGNOSING, UPLOADING }
