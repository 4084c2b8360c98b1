package com.ralleria.ventas.data

// 熱銷品：名稱 + 總賣量。
data class TopSold(val name: String, val qty: Int)
