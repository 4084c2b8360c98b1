package com.ralleria.ventas.net

/** Cuerpo de error del servidor; el campo `error` lleva el código (ver [ErrorCodes]). */

internal data class ErrorBody(val error: String?)
