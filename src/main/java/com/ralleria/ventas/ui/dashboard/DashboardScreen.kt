/*
 * Shows the sales dashboard: a summary is fetched once from RemoteRepository when the screen
 * enters composition, and the whole screen, apart from the top-products view, is drawn by
 * DashboardScreenContent, which gets the state holders. All screen state lives in remembered
 * MutableState holders created in DashboardScreen and passed down, so the content, the dialogs and
 * the top-level print helpers read and write the same values. Printing the daily report runs
 * onPrintReportTap, then the bind dialog when no printer is saved or a company check when one is,
 * then doPrint, which fetches the report, builds printer bytes, dispatches them and records the
 * outcome in printMessage and printError. An UnauthorizedException from any remote call invokes
 * onConnectionLost instead of showing an error. The remaining composables draw count cards, a
 * low-stock list and two-currency totals.
 */
package com.ralleria.ventas.ui.dashboard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ralleria.ventas.R
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.DashboardSummary
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.UnauthorizedException
import com.ralleria.ventas.data.db.ProductEntity
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.PrinterDispatch
import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.ui.ConfirmDialog
import com.ralleria.ventas.ui.DatePickerFieldDialog
import com.ralleria.ventas.ui.PrinterBindDialog
import com.ralleria.ventas.ui.fmtMoney

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DashboardScreen(onConnectionLost: () -> Unit) {
    // Each state is kept both as a MutableState object and as a delegated var: the object is
    // handed to DashboardScreenContent and the print helpers, which write through .value, while
    // the var serves local reads and writes.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val dataState = remember { mutableStateOf<DashboardSummary?>(null) }
    var data by dataState
    val lowStockExpandedState = remember { mutableStateOf(false) }
    val showingTopProductsState = remember { mutableStateOf(false) }
    var showingTopProducts by showingTopProductsState

    val scope = rememberCoroutineScope()

    // Reporte Diario
    val today = remember { RemoteRepository.today() }
    // today is remembered, so the default report date stays fixed for as long as this composition
    // lives, even if the calendar day changes.
    val reportDateState = remember { mutableStateOf(today) }
    var reportDate by reportDateState
    val pickingReportDateState = remember { mutableStateOf(false) }
    var pickingReportDate by pickingReportDateState
    val showNoCompanyState = remember { mutableStateOf(false) }
    var showNoCompany by showNoCompanyState
    val printerBindOpenState = remember { mutableStateOf(false) }
    var printerBindOpen by printerBindOpenState
    val printingState = remember { mutableStateOf(false) }
    var printing by printingState
    val printMessageState = remember { mutableStateOf("") }
    var printMessage by printMessageState
    val printErrorState = remember { mutableStateOf(false) }
    var printError by printErrorState
    // Not remembered, so the saved target is read again on every recomposition and a printer bound
    // later is picked up on the next pass.
    val selected = PrinterDispatch.savedTarget()

    // Carga del resumen.
    suspend fun load() {
        // error is cleared before the fetch so an old message does not sit beside new data, and
        // loading is cleared in finally so every outcome, unauthorized included, ends the loading
        // state.
        loading = true
        error = ""
        try {
            data = RemoteRepository.dashboardSummary()
        } catch (e: UnauthorizedException) {
            // On an unauthorized response, data and error are left as they were and the caller
            // decides what to do.
            onConnectionLost()
        } catch (e: Exception) {
            // An exception with no message falls back to a generic localized load-failure text.
            error = e.message ?: AppRes.get(R.string.common_load_failed)
        } finally {
            loading = false
        }
    }
    // Keyed on Unit, so the summary loads once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // The top-products view replaces the whole scaffold, and the early return also skips the
    // dialogs below; it needs data, so setting the flag before the summary arrives has no effect.
    if (showingTopProducts && data != null) {
        // System back clears the flag and returns to the dashboard instead of leaving the screen.
        BackHandler { showingTopProducts = false }
        TopProductsScreen(data!!.topProducts) { showingTopProducts = false }
        return
    }

    // Zero insets stop the Scaffold from adding any system-bar padding of its own to inner.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0)) { inner ->
        DashboardScreenContent(
            inner, loadingState, errorState, dataState, selected, scope, onConnectionLost, lowStockExpandedState,
            showingTopProductsState, reportDateState, pickingReportDateState, printingState, printerBindOpenState,
            showNoCompanyState, printMessageState, printErrorState, today
        )
    }


    // Selector de fecha.
    if (pickingReportDate) {
        // onConfirm only stores the chosen date; pickingReportDate is cleared only through
        // onDismiss.
        DatePickerFieldDialog(
            initial = reportDate,
            onConfirm = { reportDate = it },
            onDismiss = { pickingReportDate = false }
        )
    }

    // Vincular impresora e imprimir.
    if (printerBindOpen) {
        // After binding, the dialog closes and printing starts at once with the new target,
        // without the company check that onPrintReportTap does.
        PrinterBindDialog(
            onBound = { t ->
                printerBindOpen = false
                doPrint(t, scope, onConnectionLost, printingState, reportDateState, printMessageState, printErrorState)
            },
            onDismiss = { printerBindOpen = false }
        )
    }

    // Sin empresa → invitación.
    if (showNoCompany) {
        // Informational only: onConfirm does nothing, and the flag is cleared only in onDismiss.
        ConfirmDialog(
            title = stringResource(R.string.dash_no_company_title),
            text = stringResource(R.string.dash_no_company_text),
            confirmLabel = stringResource(R.string.common_ok),
            onConfirm = {},
            onDismiss = { showNoCompany = false }
        )
    }
}

/**
 * Shows a label over an integer; only when onToggle is given does the card become clickable and
 * show an arrow, whose direction follows expanded.
 */
@Composable
internal fun CountCard(
    label: String,
    value: Int,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    onToggle: (() -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (onToggle != null) Modifier.clickable(onClick = onToggle) else Modifier
                )
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    label, style = MaterialTheme.typography.bodySmall,
                    color = contentColor.copy(alpha = 0.7f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                if (onToggle != null) {
                    // The first glyph is shown when expanded, the second when collapsed.
                    Text(
                        if (expanded) "\u25B2" else "\u25BC",
                        style = MaterialTheme.typography.labelSmall,
                        color = contentColor.copy(alpha = 0.7f)
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                value.toString(), style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold, maxLines = 1,
                color = contentColor
            )
        }
    }
}

/**
 * Each row shows the product name and stock / lowStockThreshold in the error colour, for example
 * "3 / 5"; an empty list shows a single placeholder text instead of rows.
 */
@Composable
internal fun LowStockList(items: List<ProductEntity>) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        if (items.isEmpty()) {
            Text(
                stringResource(R.string.dash_no_low_stock),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
            )
        } else {
            Column {
                items.forEachIndexed { idx, p ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            p.name, modifier = Modifier.weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            "${p.stock} / ${p.lowStockThreshold}",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Dividers go only between rows: with three items they follow indices 0 and 1
                    // but not 2.
                    if (idx != items.lastIndex) {
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** Tarjeta de totales monetarios: cada moneda en un recuadro claro; total abajo. */
@Composable
internal fun MoneyPairCard(
    label: String, bs: Double, foreign: Double, modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                label, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
            )
            Spacer(Modifier.height(12.dp))
            // Cada moneda en su recuadro.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The left box holds the local amount bs under the local currency symbol, and the
                // right box holds the foreign amount on a fixed green background.
                CurrencyBox(SettingsStore.currency(), fmtMoney(bs), Modifier.weight(1f))
                CurrencyBox(
                    SettingsStore.foreignSymbol(), fmtMoney(foreign),
                    Modifier.weight(1f), Color(0xFFCEF0D3)
                )
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.15f))
            Spacer(Modifier.height(10.dp))
            // Total convertido.
            val total = bs + foreign * SettingsStore.foreignRate()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.dash_total), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The total is shown in the local currency, with the symbol placed directly before
                // the formatted number.
                Text(
                    "${SettingsStore.currency()}${fmtMoney(total)}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = Color(0xFFE32209), maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun CurrencyBox(
    name: String, amount: String, modifier: Modifier = Modifier,
    boxColor: Color? = null
) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(boxColor ?: MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(
            name, style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
        )
        Spacer(Modifier.height(2.dp))
        Text(
            amount, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer, maxLines = 1
        )
    }
}

/**
 * Runs one print job in scope: it fetches the company and the report for the current reportDate,
 * builds bytes for the target's paper, sends them through PrinterDispatch and writes the result
 * into the shared states.
 */
internal fun doPrint(
    t: PrinterTarget,
    scope: CoroutineScope,
    onConnectionLost: () -> Unit,
    printing: MutableState<Boolean>,
    reportDate: MutableState<String>,
    printMessage: MutableState<String>,
    printError: MutableState<Boolean>,
) {
    // Set before launching, so the flag is already on before the coroutine runs; finally clears it
    // on every path.
    printing.value = true
    scope.launch {
        try {
            val c = RemoteRepository.company()
            val report = RemoteRepository.dailyFinancialReport(reportDate.value)
                .let { it.copy(top = it.top.take(SettingsStore.reportTopN())) }
            val bytes = NetworkPrinter.buildDailyReport(c, report, t.paper)
            // print reports printer failures as a Result value rather than throwing, so they are
            // handled here, while thrown exceptions go to the catch blocks below.
            val res = PrinterDispatch.print(t, bytes)
            printMessage.value = if (res.isSuccess) AppRes.get(R.string.dash_print_done)
            else AppRes.get(R.string.dash_print_failed, res.exceptionOrNull()?.message ?: "")
            printError.value = res.isFailure
        } catch (e: UnauthorizedException) {
            // Unauthorized sets no message and only calls onConnectionLost; printing is still
            // cleared by finally.
            onConnectionLost()
        } catch (e: Exception) {
            printMessage.value = AppRes.get(R.string.dash_print_failed, e.message ?: "")
            printError.value = true
        } finally {
            printing.value = false
        }
    }
}

/**
 * Entry point for the print button: with no saved target it opens the bind dialog, otherwise it
 * checks that a company exists before printing.
 */
internal fun onPrintReportTap(
    selected: PrinterTarget?,
    scope: CoroutineScope,
    printerBindOpen: MutableState<Boolean>,
    onConnectionLost: () -> Unit,
    showNoCompany: MutableState<Boolean>,
    printing: MutableState<Boolean>,
    reportDate: MutableState<String>,
    printMessage: MutableState<String>,
    printError: MutableState<Boolean>,
) {
    // From here the flow continues from onBound in DashboardScreen once a printer is bound.
    if (selected == null) { printerBindOpen.value = true; return }
    scope.launch {
        // Only UnauthorizedException is caught here; other exceptions from company() are not
        // handled in this coroutine.
        val c = try {
            RemoteRepository.company()
        } catch (e: UnauthorizedException) {
            onConnectionLost(); return@launch
        }
        // A null company or a blank name shows the no-company dialog and prints nothing.
        if (c == null || c.name.isBlank()) {
            showNoCompany.value = true
        } else {
            // doPrint starts a second coroutine in the same scope and fetches the company again,
            // so printing turns on only after this check has finished.
            doPrint(selected, scope, onConnectionLost, printing, reportDate, printMessage, printError)
        }
    }
}
