package com.ralleria.ventas.ui.warehouse

import androidx.annotation.StringRes

/**
 * Un filtro por tipo: su [value], la etiqueta [label] y los colores [skin] del chip.
 */
internal data class TypeFilter(
    val value: String?,
    @StringRes val label: Int,
    val skin: ChipSkin,
)
