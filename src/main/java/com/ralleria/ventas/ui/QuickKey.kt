package com.ralleria.ventas.ui

// Clave canónica de una venta rápida. El monto va en céntimos para que montos
// iguales comparen igual pese al error de coma flotante.
data class QuickKey(val kind: Int, val cents: Long)
