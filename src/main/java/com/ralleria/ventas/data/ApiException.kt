/*
 * Exception that carries only a message and adds no fields of its own.
 */
package com.ralleria.ventas.data

class ApiException(message: String) : Exception(message)
