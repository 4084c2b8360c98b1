package com.ralleria.ventas.ui.sales

import androidx.annotation.StringRes

/**
 * Una **opción de moneda**: el [code] de la moneda, más el [labelRes] que la
 * nombra y el [shortRes] con el que se abrevia.
 */
internal class CurrencyOption(
    val code: String,
    @StringRes val labelRes: Int,
    @StringRes val shortRes: Int,
)
