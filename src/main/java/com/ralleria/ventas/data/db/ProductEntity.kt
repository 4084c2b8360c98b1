/*
 * Room table of products: name, price, cost, stock and a low-stock threshold per row.
 */
package com.ralleria.ventas.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate one on insert.
 */
@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val sku: String?,
    val category: String?,
    val price: Double,
    val cost: Double,
    val stock: Int,
    val lowStockThreshold: Int,
    // Modo de precio y cálculo
    val pricingMode: String? = null,
    val percentage: Double? = null,
    val taxed: Boolean? = null
)
