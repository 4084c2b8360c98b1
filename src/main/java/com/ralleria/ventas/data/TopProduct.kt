/*
 * Holds a product name, quantity and amount as immutable values.
 */
package com.ralleria.ventas.data

data class TopProduct(val name: String, val qty: Int, val amount: Double)
