@file:JvmName("QuickSaleKt")

package com.ralleria.ventas.data

import com.ralleria.ventas.data.db.ProductEntity

/** 輸入（trim 後）是否為快速鍵 SKU。 */
fun isQuickSaleSku(sku: String?): Boolean = sku != null && sku.trim() in QuickSale.SKUS

fun ProductEntity.isQuickSale(): Boolean = isQuickSaleSku(sku)

/** ×100 後四捨五入取整。 */
fun cents(v: Double): Long = Math.round(v * 100.0)
