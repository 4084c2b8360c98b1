/*
 * Wraps OtherScreen in the lambda type that a navigation destination takes as its content, passing
 * onRescan straight through
 */
package com.ralleria.ventas.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ralleria.ventas.ui.other.OtherScreen

/**
 * The back stack entry argument is never read
 */
internal fun HomeScreenOtherContent(
    onRescan: () -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OtherScreen(onRescan)
}
