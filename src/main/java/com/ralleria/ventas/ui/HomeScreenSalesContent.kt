/*
 * Supplies SalesScreen as the content of a navigation destination and forwards onConnectionLost to
 * it unchanged
 */
package com.ralleria.ventas.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ralleria.ventas.ui.sales.SalesScreen

/**
 * The lambda reads neither the back stack entry nor the animation scope
 */
internal fun HomeScreenSalesContent(
    onConnectionLost: () -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SalesScreen(onConnectionLost)
}
