package com.ralleria.ventas.print

/** Tipo de impresora de una estación. */
enum class PrinterType { BLUETOOTH, NETWORK }
