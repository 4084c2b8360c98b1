/*
 * Immutable pairing of a name with its Bs and foreign totals.
 */
package com.ralleria.ventas.data

data class MethodTotal(val name: String, val bs: Double, val foreign: Double)
