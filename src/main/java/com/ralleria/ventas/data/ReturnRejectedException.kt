package com.ralleria.ventas.data

/**
 * El servidor rechazó la devolución. [errorCode] es el código de error
 * que devolvió el servidor (puede faltar).
 */
class ReturnRejectedException(
    val errorCode: String?,
    /** Segundos de bloqueo indicados por el servidor. */
    val lockedSeconds: Long,
    message: String,
) : Exception(message)
