package com.ralleria.ventas.data

/** Límite máximo absoluto de filas que pide la app para un listado o reporte. */
const val SUB_MAX_ROWS = 2000

/** Default para el listado de ventas y sus reportes. */
const val SALES_DEFAULT_LIMIT = 100

/** Default para el listado de movimientos de stock. */
const val MOVEMENT_DEFAULT_LIMIT = 500

/** `requested` acotado al rango válido [1, SUB_MAX_ROWS]. */
fun clampRows(requested: Int): Int = requested.coerceIn(1, SUB_MAX_ROWS)
