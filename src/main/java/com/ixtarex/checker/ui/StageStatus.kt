package com.ixtarex.checker.ui

/**
 * The four possible statuses a check stage moves through.
 */
enum class StageStatus { PENDING, RUNNING, SUCCESS, FAILURE }
