/*
 * Product record holding id, name, price and stock quantity.
 */
package com.ralleria.ventas.net

data class ProductDto(
    val id: Long,
    val name: String,
    val price: Double,
    val stock: Int,
)
