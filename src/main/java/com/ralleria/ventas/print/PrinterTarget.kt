package com.ralleria.ventas.print

/**
 * Una impresora lista para imprimir, con su tipo, dirección, puerto y ancho de papel.
 */
data class PrinterTarget(
    val name: String,
    val type: PrinterType,
    val address: String,
    val port: Int,
    val paper: NetworkPrinter.PaperWidth,
)
