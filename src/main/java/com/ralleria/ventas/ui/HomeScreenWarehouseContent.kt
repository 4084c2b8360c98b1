/*
 * Returns the content lambda for a warehouse navigation destination, which composes
 * WarehouseScreen with the given onConnectionLost callback
 */
package com.ralleria.ventas.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ralleria.ventas.ui.warehouse.WarehouseScreen

/**
 * Each composition of this destination calls WarehouseScreen without using the entry
 */
internal fun HomeScreenWarehouseContent(
    onConnectionLost: () -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WarehouseScreen(onConnectionLost)
}
