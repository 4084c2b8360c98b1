package com.ralleria.ventas.data

/**
 * PaymentInput — 收款明細：格位、方式、幣別與金額。
 */
data class PaymentInput(
    val slot: Int,
    val method: String,
    val currency: String,
    val amount: Double,
)
