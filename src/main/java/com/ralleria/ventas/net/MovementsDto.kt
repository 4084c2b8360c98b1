/*
 * Wraps the list returned by the terminal movements endpoint.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.MovementRecord

data class MovementsDto(
    val movements: List<MovementRecord>,
)
