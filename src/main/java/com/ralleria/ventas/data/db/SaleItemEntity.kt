/*
 * Room table of sale line items, each linked to a sale by saleId.
 */
package com.ralleria.ventas.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Product name, price and cost are stored on each row.
 */
@Entity(tableName = "sale_items")
data class SaleItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val saleId: Long,
    val productId: Long?,
    val productName: String,
    val unitPrice: Double,
    val cost: Double,
    val quantity: Int,
    val taxed: Boolean? = null
)
