package com.ralleria.ventas.print

/** Alineación de una línea grabada. */
enum class RcAlign { LEFT, CENTER }
