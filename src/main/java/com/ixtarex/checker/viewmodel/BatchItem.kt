/*
 * Holds one domain's batch outcome, where verdict, reportUrl and error may each be null.
 */
package com.ixtarex.checker.viewmodel

data class BatchItem(
    val targetDomain: String,
    val verdict: String?,
    val reportUrl: String?,
    val error: String?,
)
