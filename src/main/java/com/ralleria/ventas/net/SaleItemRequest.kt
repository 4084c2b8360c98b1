/*
 * One requested sale line; unitPrice is null when not given.
 */
package com.ralleria.ventas.net

data class SaleItemRequest(
    val productId: Long,
    val quantity: Int,
    val unitPrice: Double? = null
)
