package com.ralleria.ventas.net

/** Catálogo de códigos de error que devuelve el servidor. */
object ErrorCodes {
    /**
     * These strings are matched against the error codes of server replies, so any change breaks
     * their recognition.
     */
    const val BAD_PW = "BAD_PW"
    const val LOCKED = "LOCKED"
    const val EMPTY_ITEMS = "EMPTY_ITEMS"
    const val STOCK_SHORT = "STOCK_SHORT"
    const val PRODUCT_MISSING = "PRODUCT_MISSING"
    const val BAD_PAY_SUM = "BAD_PAY_SUM"
    const val BAD_FOREIGN_RATE = "BAD_FOREIGN_RATE"
    const val FOREIGN_ON_LOCAL_SLOT = "FOREIGN_ON_LOCAL_SLOT"
    const val BAD_CURRENCY = "BAD_CURRENCY"
    const val BAD_QTY = "BAD_QTY"
    const val ALREADY_RETURNED = "ALREADY_RETURNED"
    const val BAD_REQ = "BAD_REQ"
    /** Códigos heredados. */
    const val LEGACY_NOT_FOUND = "notfound"
    const val LEGACY_STOCK = "stock"
}
