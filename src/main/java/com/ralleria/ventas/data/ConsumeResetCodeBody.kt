/*
 * Pairs the code and reset_code strings in one immutable data value.
 */
package com.ralleria.ventas.data

data class ConsumeResetCodeBody(val code: String, val reset_code: String)
