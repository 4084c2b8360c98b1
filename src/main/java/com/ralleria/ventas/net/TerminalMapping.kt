package com.ralleria.ventas.net

import com.ralleria.ventas.R

/**
 * Capa PURA (sin dependencias Android: salvo R.string) entre los DTOs de la
 * API y lo que la UI consume: el `detail` ESTRUCTURADO de STOCK_SHORT y
 * los códigos de error desconocidos/nulos.
 *
 * Regla: un error que no sabemos mapear NO puede mostrar "sin stock"; cae a
 * "no procesada" genérico.
 */
object TerminalMapping {

    /** Carril accionable de una venta rechazada. */
    data class StockShort(val name: String, val stock: Int)

    /**
     * Extrae el carril accionable del `detail`. Exige NOMBRE no vacío y un
     * stock legible; si falta alguno → null.
     */
    fun stockShortOf(detail: Map<String, Any?>?): StockShort? {
        /**
         * A missing detail, missing name or non-string name all yield null.
         */
        val name = detail?.get("name") as? String ?: return null
        /**
         * Blank names are rejected too, so no empty name reaches the UI.
         */
        if (name.isBlank()) return null
        /**
         * Stock given as 3.0 or "3" both read as 3; unreadable stock yields null.
         */
        return intOf(detail["stock"])?.let { StockShort(name, it) }
    }

    /**
     * Number.toInt truncates, so 2.9 becomes 2. Strings must be plain integers: "3.0" gives null.
     */
    private fun intOf(v: Any?): Int? = when (v) {
        is Number -> v.toInt()          // 3.0 → 3
        is String -> v.toIntOrNull()
        else -> null
    }

    /** Mensaje de una venta rechazada. Desconocido/nulo → "no procesada". */
    fun saleErrorRes(errorCode: String?): Int = when (errorCode) {
        ErrorCodes.STOCK_SHORT, ErrorCodes.LEGACY_STOCK -> R.string.ventas_rejected_stock
        ErrorCodes.PRODUCT_MISSING, ErrorCodes.LEGACY_NOT_FOUND -> R.string.ventas_rejected_notfound
        else -> R.string.ventas_rejected
    }

    /** Mensaje de una devolución rechazada. Desconocido → genérico. */
    fun returnErrorRes(errorCode: String?): Int = when (errorCode) {
        ErrorCodes.BAD_PW -> R.string.common_wrong_password
        // El servidor ya la devolvió.
        ErrorCodes.ALREADY_RETURNED -> R.string.err_sale_returned
        else -> R.string.ventas_rejected
    }

    /** Mensaje de bloqueo por intentos: siempre el contador de segundos. */
    fun lockedRes(): Int = R.string.common_locked_seconds
}
