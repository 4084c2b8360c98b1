/*
 * Pairing request body; without a proof, the id and the previous token stay null.
 */
package com.ralleria.ventas.net

data class PairRequest(
    val bindingCode: String,
    val terminalId: Long? = null,
    val previousToken: String? = null,
)
