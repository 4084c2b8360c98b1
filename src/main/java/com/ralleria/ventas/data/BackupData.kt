package com.ralleria.ventas.data

import com.ralleria.ventas.data.db.CategoryEntity
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.CustomerEntity
import com.ralleria.ventas.data.db.ProductEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.data.db.StockMovementEntity

/** Backup exportado/importado. Salvo [products], las colecciones son nullable. */
data class BackupData(
    val version: Int = BACKUP_VERSION,
    val products: List<ProductEntity> = emptyList(),
    val categories: List<CategoryEntity>? = null,
    val sales: List<SaleEntity>? = null,
    val saleItems: List<SaleItemEntity>? = null,
    val salePayments: List<SalePaymentEntity>? = null,
    val stockMovements: List<StockMovementEntity>? = null,
    val customers: List<CustomerEntity>? = null,
    val company: CompanyEntity? = null,
)
