package com.ralleria.ventas.data

/**
 * Excepción específica: el servidor rechazó la venta (no es fallo de red).
 * - [errorCode]: código de error devuelto por el servidor.
 * - [detail]: el resto del detalle (campos extra para armar el mensaje).
 */
class SaleRejectedException(
    val errorCode: String?,
    val detail: Map<String, Any?>?,
    message: String,
) : Exception(message)
