/*
 * Wraps the products endpoint's list as ProductEntity rows.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.db.ProductEntity

data class ProductsDto(
    val products: List<ProductEntity>,
)
