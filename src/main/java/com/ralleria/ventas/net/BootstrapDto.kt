/*
 * Carries the terminal identity, shop name, a version number and its product list.
 */
package com.ralleria.ventas.net

data class BootstrapDto(
    val terminalId: Long,
    val name: String,
    val shop: String,
    val version: Long,
    val products: List<ProductDto>
)
