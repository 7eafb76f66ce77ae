package com.ixtarex.checker.ui

const val QR_SIZE = 512

// Domain validation: lowercase alphanumeric, dots, hyphens
val DOMAIN_REGEX = "^[a-z0-9.-]{1,253}$".toRegex()
