/*
 * Wraps a list of customer rows, using the database entity as the transfer shape.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.db.CustomerEntity

data class CustomersDto(
    val customers: List<CustomerEntity>
)
