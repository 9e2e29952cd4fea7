/*
 * Immutable bid made of an id, a pana, integer points and a session.
 */
package com.altatra.ui

data class MotorBid(
    val id: String,
    val pana: String,
    val points: Int,
    val session: String,
)
