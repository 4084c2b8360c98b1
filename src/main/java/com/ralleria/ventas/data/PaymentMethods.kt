/*
 * Assigns payment method names to fixed slots and decides which slots may carry foreign currency.
 * Slots 0–2 belong to the built-in methods, which are matched by synonym. Slots 0, 4 and 5 accept
 * foreign currency, and every other slot only takes BS. options, currencyAfterPick and hasConflict
 * all take the method names as a list indexed by slot.
 */
package com.ralleria.ventas.data

/**
 * 操作方式（收款方式）共用規則。
 * 內建方式（現金/轉帳/刷卡）固定佔格 0–2，不可動。
 */
object PaymentMethods {
    /** 現金格。 */
    const val CASH_SLOT = 0

    /** 前 N 格（內建三格）固定不可動。 */
    const val LOCKED_SLOTS = 3

    /**
     * Slots 4 and 5 accept foreign currency but are left out of the options offered for BS
     * payments.
     */
    private val EXTRA_FOREIGN_SLOTS = setOf(4, 5)

    /** 這幾格的方式一律接受外幣；其餘只能掛 BS。 */
    private val FOREIGN_SLOTS = setOf(CASH_SLOT) + EXTRA_FOREIGN_SLOTS

    /** 內建方式的同義詞（含繁簡中文與西班牙文）。索引即固定格位。 */
    private val BUILT_IN = listOf(
        setOf("現金", "现金", "Efectivo"),
        setOf("轉帳", "转账", "Transferencia", "手機轉帳", "手机转账", "Pago Móvil"),
        setOf("刷卡", "Tarjeta", "Punto Venta")
    )

    /** 是否為前三格的鎖定格。 */
    fun isLockedSlot(slot: Int) = slot < LOCKED_SLOTS

    /** 內建方式的固定格位；非內建回 -1。 */
    fun builtInSlot(name: String): Int = BUILT_IN.indexOfFirst { name in it }

    /** 此格是否接受外幣。 */
    fun acceptsForeign(slot: Int) = slot in FOREIGN_SLOTS

    data class MethodOption(val slot: Int, val name: String)

    /** 可選的方式：外幣 → 外幣格；否則 → 額外外幣格以外的各格；空名跳過。 */
    fun options(all: List<String>, foreign: Boolean): List<MethodOption> {
        /**
         * Example with six names: foreign gives slots 0, 4 and 5, and BS gives 0–3. With only
         * three names, getOrNull drops slots 4 and 5, and any blank name is skipped.
         */
        val slots = if (foreign) FOREIGN_SLOTS else all.indices.toSet() - EXTRA_FOREIGN_SLOTS
        return slots.sorted()
            .mapNotNull { s -> all.getOrNull(s)?.takeIf { it.isNotBlank() }?.let { MethodOption(s, it) } }
    }

    /** 選方式後的幣別連動：接受外幣的格保留原外幣；其餘回 BS。 */
    fun currencyAfterPick(current: String, slot: Int): String =
        if (Currency.isForeign(current) && acceptsForeign(slot)) current else Currency.BS

    /** 同一方式不該出現在兩格；忽略指定格；空名當未填。 */
    fun hasConflict(slot: Int, name: String, all: List<String>): Boolean =
        name.isNotBlank() && all.withIndex().any { (s, n) -> s != slot && n.isNotBlank() && n == name }
}
