package com.ixtarex.checker.viewmodel

/** Newline-separated list of domains used as the default batch input. */
val DEFAULT_BATCH_DOMAINS: String = listOf(
    "www.mediaapp.example",
    "www.mediaapp-mirror.example",
    "www.mediaapp-alt.example",
    "www.youtube.com",
    "www.cloudflare.com",
).joinToString("\n")
