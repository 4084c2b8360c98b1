package com.ralleria.ventas.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralleria.ventas.R

private data class Tab(val route: String, val label: Int, val icon: ImageVector)

private val TABS = listOf(
    Tab("dashboard", R.string.tab_dashboard, Icons.Filled.Home),
    Tab("sales", R.string.tab_sales, Icons.Filled.ShoppingCart),
    Tab("warehouse", R.string.tab_warehouse, Icons.AutoMirrored.Filled.List),
    Tab("other", R.string.tab_other, Icons.Filled.Settings),
)

/** The home tabs over a navigation host whose destinations are the HomeScreen*Content builders. */
@Composable
fun HomeScreen(onConnectionLost: () -> Unit, onRescan: () -> Unit) {
    val nav = rememberNavController()
    val current by nav.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEach { tab ->
                    NavigationBarItem(
                        selected = current?.destination?.route == tab.route,
                        onClick = {
                            nav.navigate(tab.route) {
                                popUpTo(nav.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(stringResource(tab.label)) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = TABS.first().route, modifier = Modifier.padding(padding)) {
            composable("dashboard", content = HomeScreenDashboardContent(onConnectionLost))
            composable("sales", content = HomeScreenSalesContent(onConnectionLost))
            composable("warehouse", content = HomeScreenWarehouseContent(onConnectionLost))
            composable("other", content = HomeScreenOtherContent(onRescan))
        }
    }
}
