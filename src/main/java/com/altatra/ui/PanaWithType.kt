package com.altatra.ui

/**
 * Pairs a pana string with an integer type code.
 */
data class PanaWithType(val pana: String, val type: Int)
