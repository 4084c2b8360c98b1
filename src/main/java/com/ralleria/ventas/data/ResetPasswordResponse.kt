/*
 * Carries one success flag, the whole reply to a password reset request.
 */
package com.ralleria.ventas.data

data class ResetPasswordResponse(
    val ok: Boolean,
)
