package com.ralleria.ventas.net

import com.ralleria.ventas.data.db.SaleEntity

// ===== Modelos de respuesta =====

data class SalesDto(
    val sales: List<SaleEntity>
)
