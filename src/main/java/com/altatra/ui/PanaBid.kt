/*
 * Bid record: id, pana string, point count and session name.
 */
package com.altatra.ui

data class PanaBid(
    val id: String,
    val pana: String,
    val points: Int,
    val session: String
)
