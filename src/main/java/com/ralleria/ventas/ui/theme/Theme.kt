package com.ralleria.ventas.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Paleta clara de la app; los roles no indicados usan los valores por defecto.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF6366F1),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E7FF),
    onPrimaryContainer = Color(0xFF3730A3),
    secondary = Color(0xFF10B981),
    onSecondary = Color.White,
    background = Color(0xFFF4F5F7),
    onBackground = Color(0xFF1F2937),
    surface = Color.White,
    onSurface = Color(0xFF1F2937),
    error = Color(0xFFEF4444),
)

/**
 * Tema Material 3 de Ventas (paleta clara).
 */
@Composable
fun VentasTheme(content: @Composable () -> Unit) {
    // Only LightColors is passed, so system dark mode never changes the colors; roles it leaves
    // unset, such as secondaryContainer, keep the Material 3 light defaults.
    MaterialTheme(
        colorScheme = LightColors,
        content = content,
    )
}
