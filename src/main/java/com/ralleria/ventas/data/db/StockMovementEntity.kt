/*
 * Records one stock change of a product as a Room row, with optional stock counts before and
 * after. No foreign key ties productId to another table.
 */
package com.ralleria.ventas.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "stock_movements",
    indices = [Index("productId"), Index("createdAt")]
)
data class StockMovementEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val productId: Long,
    val type: String,
    val operator: String?,
    val quantity: Int,
    val note: String?,
    val createdAt: Long,
    val stockBefore: Int? = null,
    val stockAfter: Int? = null
)
