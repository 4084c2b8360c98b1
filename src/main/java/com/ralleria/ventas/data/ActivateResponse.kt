/*
 * Activation result: code, company, timestamps as strings, and an optional signature, null by
 * default.
 */
package com.ralleria.ventas.data

data class ActivateResponse(
    val code: String,
    val company_no: String,
    val activated_at: String,
    val expires_at: String,
    val sig: String? = null,
)
