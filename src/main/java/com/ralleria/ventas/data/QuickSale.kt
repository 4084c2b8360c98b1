package com.ralleria.ventas.data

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
     * Membership set checked by isQuickSaleSku after trimming.
     */
    val SKUS = SKU_ORDER.toSet()

    /** 符號鍵。 */
    val SYMBOLS = listOf("+", "-")

    /** 快速鍵格數。 */
    const val SLOTS = 2
}
