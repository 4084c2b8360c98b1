/*
 * Stores one payment line of a sale as a Room row. The index on saleId is not unique, so one sale
 * can hold several rows with different methods and currencies.
 */
package com.ralleria.ventas.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE deletes these payments with their sale, and each saleId must match an existing sale id.
 */
@Entity(
    tableName = "sale_payments",
    foreignKeys = [ForeignKey(
        entity = SaleEntity::class,
        parentColumns = ["id"],
        childColumns = ["saleId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("saleId")]
)
data class SalePaymentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val saleId: Long,
    val method: String,
    val currency: String,
    val amount: Double
)
