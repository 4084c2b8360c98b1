/*
 * Holds an activation code and a company number as one immutable value.
 */
package com.ralleria.ventas.data

data class ActivateBody(val code: String, val company_no: String)
