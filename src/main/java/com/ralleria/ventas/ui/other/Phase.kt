/*
 * Declares six internal enum constants, with no transitions defined between them.
 */
package com.ralleria.ventas.ui.other

internal enum class Phase { CHECKING, LATEST, AVAILABLE, DOWNLOADING, NEED_PERMISSION, FAILED }
