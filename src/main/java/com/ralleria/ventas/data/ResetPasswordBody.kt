package com.ralleria.ventas.data

/** Cuerpo de la petición de restablecer contraseña con un código de reset. */
data class ResetPasswordBody(
    val code: String,
    val reset_code: String,
    val new_password: String,
)
