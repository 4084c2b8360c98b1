@file:JvmName("NetworkPrinterKt")

package com.ralleria.ventas.print

import java.nio.charset.Charset

internal val GBK = Charset.forName("GBK")

// width en bytes GBK — para wrap y centrado.
fun gbkWidth(s: String): Int = s.toByteArray(GBK).size

// Alinea left y right en cols usando el ancho GBK (no el length del String,
// que cuenta chars); null si no caben en una línea.
fun pairLineOrNull(left: String, right: String, cols: Int): String? {
    val lw = gbkWidth(left)
    val rw = gbkWidth(right)
    // Uses >= so at least one space separates the pair. With 48 cols, widths 20 + 28 return null.
    if (lw + rw >= cols) return null
    return left + " ".repeat(cols - lw - rw) + right
}
