/*
 * Pairing reply carrying the terminal id, its name and its token.
 */
package com.ralleria.ventas.net

data class PairResponse(
    val terminalId: Long,
    val name: String,
    val token: String,
)
