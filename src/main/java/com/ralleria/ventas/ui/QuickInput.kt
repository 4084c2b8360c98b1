package com.ralleria.ventas.ui

/**
 * Resultado de interpretar lo escrito en el buscador como atajo de venta rápida.
 */
sealed class QuickInput {
    /** No parece una venta rápida: se trata como búsqueda de texto normal. */
    object NotQuick : QuickInput()
    /** Intención clara y válida. El monto ya viene en Bs y no supera el límite. */
    data class Add(val kind: Int, val amount: Double) : QuickInput()
    /** Intención clara pero inválida (slot sin configurar, monto inválido o por encima del límite). */
    data class Err(val kind: Int, val reason: Reason) : QuickInput() {
        /**
         * NOT_SET covers a kind outside the set list as well as an unconfigured slot. BAD_AMOUNT
         * means the amount converts to zero cents or less.
         */
        enum class Reason { NOT_SET, BAD_AMOUNT, OVER_LIMIT }
    }
}
