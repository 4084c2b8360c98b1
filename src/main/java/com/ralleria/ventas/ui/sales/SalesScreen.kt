/*
 * Shows the terminal's sales list and switches in place to a sale's detail screen or to the create
 * screen, driven by openId and creating. A LaunchedEffect keyed on reload fetches the sales and
 * the terminal names. Finishing a detail or a create bumps reload, which makes the list fetch
 * again. The body picks one view in order: the error, the spinner while the list is still null,
 * the empty text, or the list itself.
 */
package com.ralleria.ventas.ui.sales

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.SALES_DEFAULT_LIMIT
import com.ralleria.ventas.data.UnauthorizedException
import com.ralleria.ventas.data.db.SaleEntity

/** The terminal's recent sales, newest first; a tap opens the sale. */
@Composable
fun SalesScreen(onConnectionLost: () -> Unit) {
    // openId and creating are rememberSaveable, so an open sale or the create screen survives
    // recreation. The list data below uses plain remember and is fetched again.
    var openId by rememberSaveable { mutableStateOf<Long?>(null) }
    var creating by rememberSaveable { mutableStateOf(false) }
    // Any increment restarts the LaunchedEffect, which fetches both lists again.
    var reload by remember { mutableStateOf(0) }
    var sales by remember { mutableStateOf<List<SaleEntity>?>(null) }
    var terminals by remember { mutableStateOf(emptyMap<Long, String>()) }
    var error by remember { mutableStateOf("") }

    LaunchedEffect(reload) {
        // Clearing the error first hides an old message on retry. sales is not reset, so the
        // previous list stays visible until the new one arrives.
        error = ""
        try {
            // Up to SALES_DEFAULT_LIMIT sales, sorted newest first by createdAt.
            sales = RemoteRepository.sales(SALES_DEFAULT_LIMIT).sortedByDescending { it.createdAt }
            // If the sales call throws, terminals is not fetched. If only the terminals call
            // throws, sales is already set, but the error still takes over the screen.
            terminals = RemoteRepository.terminals().associate { it.id to it.name }
        } catch (e: UnauthorizedException) {
            // This handler sits before the generic catch, so an UnauthorizedException reports a
            // lost connection instead of showing an error text.
            onConnectionLost()
        } catch (e: Exception) {
            // A null exception message falls back to the generic load-failed string.
            error = e.message ?: AppRes.get(R.string.common_load_failed)
        }
    }

    // While a sale is open, only its detail is drawn. The return skips the list. Back closes the
    // detail without reloading, while onBack closes it and also reloads.
    openId?.let { id ->
        BackHandler { openId = null }
        SaleDetailScreen(id, onBack = { openId = null; reload++ }, onConnectionLost = onConnectionLost)
        return
    }

    // onDone reloads the list so the new sale appears. Cancel and back only close the create
    // screen.
    if (creating) {
        BackHandler { creating = false }
        SaleCreateScreen(onDone = { creating = false; reload++ }, onCancel = { creating = false }, onConnectionLost = onConnectionLost)
        return
    }

    // Zero contentWindowInsets stop the Scaffold from adding system-bar padding on its own.
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { creating = true }) { Text(stringResource(R.string.sale_new)) }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // A local copy of the delegated state lets the null and isEmpty checks below
            // smart-cast.
            val list = sales
            when {
                // The error is checked before the list, so it wins even when a list is already
                // loaded.
                error.isNotBlank() -> Text(error, color = MaterialTheme.colorScheme.error)
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text(stringResource(R.string.sale_empty))
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The hint appears at the top of the list when no sale's saleDate equals
                    // RemoteRepository.today(). Older sales are still listed below it.
                    if (list.none { it.saleDate == RemoteRepository.today() }) {
                        item { Text(stringResource(R.string.sale_empty_today), style = MaterialTheme.typography.bodySmall) }
                    }
                    // Keying rows by sale id keeps each row's identity stable when the list is
                    // fetched again and reordered.
                    items(list, key = { it.id }) { sale -> SaleRow(sale, terminals) { openId = sale.id } }
                }
            }
        }
    }
}

/**
 * One clickable card per sale: order number and total, then time and terminal, plus a returned
 * marker.
 */
@Composable
private fun SaleRow(sale: SaleEntity, terminals: Map<Long, String>, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Row {
                Text(sale.orderNo, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(SaleDetailScreenBody.fmtSale(sale, sale.total), fontWeight = FontWeight.Bold)
            }
            Row {
                Text("${saleTime(sale)} · ${terminalText(sale.terminalId, terminals)}", Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall)
                // Only true shows the marker, so a null returned counts as not returned.
                if (sale.returned == true) {
                    Text(stringResource(R.string.sale_returned), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
