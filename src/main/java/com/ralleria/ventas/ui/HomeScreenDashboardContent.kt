package com.ralleria.ventas.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ralleria.ventas.ui.dashboard.DashboardScreen

// Destination content of HomeScreen's navigation host for the dashboard route
internal fun HomeScreenDashboardContent(
    onConnectionLost: () -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DashboardScreen(onConnectionLost)
}
