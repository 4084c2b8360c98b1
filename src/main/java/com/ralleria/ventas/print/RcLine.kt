package com.ralleria.ventas.print

/**
 * Una línea que quedó en el recibo, con sus marcas. Permite comprobar QUÉ se
 * emitió (alineación, altura, imagen) sin mirar los bytes ESC/POS.
 */
data class RcLine(
    val text: String,
    val align: RcAlign = RcAlign.LEFT,
    val tall: Boolean = false,
    val image: Boolean = false,
)
