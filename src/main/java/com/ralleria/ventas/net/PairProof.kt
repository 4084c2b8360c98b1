/*
 * Builds the prior identity sent when re-pairing. A proof exists only when the id is positive and
 * the token is non-blank, so id 0 or a blank token yields null. identityToKeep prefers the current
 * identity and otherwise falls back to the last one.
 */
package com.ralleria.ventas.net

data class PairProof(val terminalId: Long, val previousToken: String)

fun pairProof(lastId: Long?, lastToken: String?): PairProof? {
    val id = lastId?.takeIf { it > 0 } ?: return null
    val token = lastToken?.takeIf { it.isNotBlank() } ?: return null
    return PairProof(id, token)
}

fun pairRequest(code: String, proof: PairProof?) =
    PairRequest(code, proof?.terminalId, proof?.previousToken)

/** Prefers the current identity when valid, otherwise falls back to [last]. */
fun identityToKeep(
    currentId: Long,
    currentToken: String,
    last: PairProof?,
): PairProof? = pairProof(currentId, currentToken) ?: last
