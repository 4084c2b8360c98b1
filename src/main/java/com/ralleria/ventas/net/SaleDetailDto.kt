/*
 * Response model bundling one stored sale with its item and payment rows as database entities.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity

data class SaleDetailDto(
    val sale: SaleEntity,
    val items: List<SaleItemEntity>,
    val payments: List<SalePaymentEntity>
)
