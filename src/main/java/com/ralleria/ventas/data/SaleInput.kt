package com.ralleria.ventas.data

/** Una línea del carrito al registrar una venta. */
data class SaleInput(
    val productId: Long,
    val quantity: Int,
    val unitPrice: Double? = null,
)
