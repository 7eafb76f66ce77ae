package com.ixtarex.checker.net

/** DNS response: RCODE + list of answer strings. */
data class Wire(val rcode: String, val answers: List<String>)
