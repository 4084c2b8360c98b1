/*
 * JSON body for returning a sale; it carries only a password.
 */
package com.ralleria.ventas.net

data class ReturnBody(val password: String)
