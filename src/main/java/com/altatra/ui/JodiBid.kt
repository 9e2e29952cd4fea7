/*
 * Immutable bid made of an id, a jodi and integer points.
 */
package com.altatra.ui

data class JodiBid(
    val id: String,
    val jodi: String,
    val points: Int,
)
