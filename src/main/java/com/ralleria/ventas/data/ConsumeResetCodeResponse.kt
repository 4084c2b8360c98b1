/*
 * Wraps a single Boolean ok flag as an immutable data value.
 */
package com.ralleria.ventas.data

data class ConsumeResetCodeResponse(val ok: Boolean)
