/*
 * Outcome of a sale request; every field has a default, with ok false and lockedSeconds zero.
 */
package com.ralleria.ventas.net

data class SaleResultDto(
    val ok: Boolean = false,
    val orderNo: String? = null,
    val total: Double? = null,
    val errorCode: String? = null,
    val detail: Map<String, Any>? = null,
    val lockedSeconds: Long = 0L
)
