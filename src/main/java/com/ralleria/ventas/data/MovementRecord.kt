/*
 * Immutable record of one stock movement; the before and after stock levels default to null when
 * not supplied.
 */
package com.ralleria.ventas.data

data class MovementRecord(
    val id: Long,
    val productName: String,
    val type: String,
    val operator: String?,
    val quantity: Int,
    val note: String?,
    val createdAt: Long,
    // 變更前／變更後庫存；可為 null。
    val stockBefore: Int? = null,
    val stockAfter: Int? = null,
)
