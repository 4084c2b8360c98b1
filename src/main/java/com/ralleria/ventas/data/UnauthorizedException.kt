/*
 * Exception carrying only a message, so callers can catch this case separately.
 */
package com.ralleria.ventas.data

class UnauthorizedException(message: String) : Exception(message)
