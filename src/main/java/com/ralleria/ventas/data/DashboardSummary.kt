/*
 * Immutable value with today's sales and profit in Bs and foreign amounts, plus product count and
 * lists.
 */
package com.ralleria.ventas.data

import com.ralleria.ventas.data.db.ProductEntity

data class DashboardSummary(
    val todaySalesBs: Double,
    val todaySalesForeign: Double,
    val todayProfitBs: Double,
    val todayProfitForeign: Double,
    val productCount: Int,
    val lowStockProducts: List<ProductEntity>,
    val topProducts: List<TopProduct>
)
