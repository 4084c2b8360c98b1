package com.ralleria.ventas.data

/** Reporte financiero de un día (caja). */
data class DailyFinancialReport(
    val date: String,
    val totalQty: Int,
    val totalBs: Double,
    val cashBs: Double,
    val cashForeign: Double,
    val cardBs: Double,
    val cardForeign: Double,
    val transferBs: Double,
    val transferForeign: Double,
    val extraMethods: List<MethodTotal>,
    /** Top productos del día. */
    val top: List<TopSold>,
)
