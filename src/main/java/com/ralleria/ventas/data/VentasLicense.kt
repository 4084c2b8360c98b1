/*
 * Immutable license record of a code, company number, two Long values and a signature string.
 */
package com.ralleria.ventas.data

data class VentasLicense(
    val code: String,
    val companyNo: String,
    val activatedAt: Long,
    val expiresAt: Long,
    val sig: String
)
