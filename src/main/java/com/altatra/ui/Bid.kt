/*
 * Holds one bid's id, digit, points, type and session as immutable values.
 */
package com.altatra.ui

data class Bid(
    val id: String,
    val digit: String,
    val points: Int,
    val type: String,
    val session: String
)
