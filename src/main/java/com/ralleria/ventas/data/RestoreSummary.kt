package com.ralleria.ventas.data

/** Resultado de restaurar una copia del catálogo: productos y categorías restaurados. */
data class RestoreSummary(
    val products: Int,
    val categories: Int,
)
