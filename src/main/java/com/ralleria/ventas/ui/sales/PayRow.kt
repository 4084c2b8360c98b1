package com.ralleria.ventas.ui.sales

import com.ralleria.ventas.data.Currency

/**
 * Renglón del formulario de cobro.
 *
 * `amountText` es el monto en [currency] que digita el usuario.
 *
 * `currency` es el código de moneda del renglón; por defecto `"BS"`.
 */
internal data class PayRow(
    val slot: Int,
    val method: String,
    val currency: String = Currency.BS,
    val amountText: String = "",
)
