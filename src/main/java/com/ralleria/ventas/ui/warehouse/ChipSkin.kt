package com.ralleria.ventas.ui.warehouse

import androidx.compose.ui.graphics.Color

/**
 * Los colores de un chip: el fondo [container] y el texto [label].
 */
internal data class ChipSkin(val container: Color, val label: Color)
