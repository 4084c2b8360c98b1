/*
 * Reserved quick-sale SKUs and symbol keys, with helpers that detect those SKUs and round amounts
 * to cents.
 */
package com.ralleria.ventas.data

import com.ralleria.ventas.data.db.ProductEntity

/**
 * 快速賣出鍵的保留 SKU 與符號鍵。
 */
object QuickSale {

    /** 課稅格。 */
    const val TAXED_SKU = "0000"

    /** 不課稅格。 */
    const val UNTAXED_SKU = "0001"

    /** 格順序＝課稅在前、不課稅在後。 */
    val SKU_ORDER = listOf(TAXED_SKU, UNTAXED_SKU)

    /**
     * Set used for membership checks; isQuickSaleSku trims input first, so " 0000 " matches.
     */
    val SKUS = SKU_ORDER.toSet()

    /** 符號鍵。 */
    val SYMBOLS = listOf("+", "-")

    /** 快速鍵格數。 */
    const val SLOTS = 2
}

/** 輸入（trim 後）是否為快速鍵 SKU。 */
fun isQuickSaleSku(sku: String?): Boolean = sku != null && sku.trim() in QuickSale.SKUS

/**
 * A null sku returns false.
 */
fun ProductEntity.isQuickSale(): Boolean = isQuickSaleSku(sku)

/** ×100 後四捨五入取整。 */
fun cents(v: Double): Long = Math.round(v * 100.0)
