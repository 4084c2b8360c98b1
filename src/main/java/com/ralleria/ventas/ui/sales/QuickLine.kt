package com.ralleria.ventas.ui.sales

/**
 * Una línea de entrada rápida: su tipo [kind], el [amount] y la cantidad [qty].
 */
internal data class QuickLine(
    val kind: Int,
    val amount: Double,
    val qty: Int,
)
