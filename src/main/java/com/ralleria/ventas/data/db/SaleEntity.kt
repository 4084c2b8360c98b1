/*
 * Room table of sales, one row per order with customer details, totals, payment, dates and
 * optional currency, rate and terminal.
 */
package com.ralleria.ventas.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields defaulting to null, such as returned, can be omitted when building a row.
 */
@Entity(tableName = "sales")
data class SaleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderNo: String,
    val customerName: String?,

    // Datos del cliente
    val customerIdNo: String? = null,
    val customerAddress: String? = null,
    val customerPhone: String? = null,

    val salesperson: String?,
    val total: Double,
    val paidAmount: Double,
    val paymentMethod: String?,
    val note: String?,
    val saleDate: String,
    val createdAt: Long,
    val returned: Boolean? = null,

    val currency: String? = null,
    val rate: Double? = null,

    val terminalId: Long? = null
)
