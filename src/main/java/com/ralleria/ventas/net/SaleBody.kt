/*
 * Request body for registering a sale: line items, payments, optional customer fields, a required
 * currency and an optional note.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.PaymentInput

data class SaleBody(
    val items: List<SaleItemRequest>,
    val payments: List<PaymentInput>,
    val customerName: String?,
    val customerIdNo: String?,
    val customerAddress: String?,
    val customerPhone: String?,
    val currency: String,
    val note: String?
)
