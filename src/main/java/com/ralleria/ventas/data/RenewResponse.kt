package com.ralleria.ventas.data

/** Respuesta de la renovación de licencia: lote de códigos + validez. */
data class RenewResponse(
    val code: String,
    val company_no: String,
    val activated_at: String,
    val expires_at: String,
    val codes: List<String>,
    /** Firma del servidor sobre los campos anteriores. Opcional. */
    val sig: String? = null,
)
