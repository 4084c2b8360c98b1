/*
 * Encodes stock-movement reasons as note strings and turns a note back into a display label from
 * string resources; blank notes give an empty label and unrecognised notes pass through unchanged.
 */
package com.ralleria.ventas.data

import com.ralleria.ventas.R

// 庫存異動的 note 欄位編碼。
// 銷售=sale:<單號>、退貨=return:<單號>；固定值：
const val MOVE_PRODUCT_ADD = "product_add"   // 新增商品
const val MOVE_STOCKTAKE = "stocktake"       // 盤點調整
const val MOVE_RESTOCK = "restock"           // 補貨

// 把 note 編碼轉成人看的標籤，用 resources 字串。
fun stockNoteLabel(note: String?): String = when {
    note.isNullOrBlank() -> ""
    note == MOVE_PRODUCT_ADD -> AppRes.get(R.string.move_product_add)
    note == MOVE_STOCKTAKE -> AppRes.get(R.string.move_stocktake)
    note == MOVE_RESTOCK -> AppRes.get(R.string.move_restock)
    // Prefix checks run only after the exact matches fail; the text after the prefix fills the
    // resource string's format argument.
    note.startsWith("return:") -> AppRes.get(R.string.move_return, note.removePrefix("return:"))
    note.startsWith("sale:") -> AppRes.get(R.string.move_sale, note.removePrefix("sale:"))
    else -> note
}
