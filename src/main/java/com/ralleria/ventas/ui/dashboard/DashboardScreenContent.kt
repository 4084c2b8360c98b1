/*
 * Renders the dashboard body from state holders the caller owns, and hands every user action back
 * by writing to those holders or calling the callbacks it was given. A single when block chooses
 * between a loading spinner, an error text, an empty message and the full summary. The summary
 * view stacks the sales and profit cards, the count cards with an expandable low-stock list, an
 * optional top-products preview and a report-printing section. Printing runs through
 * onPrintReportTap, which receives the same printing, message, error and dialog flags that this
 * layout reads to show progress and results.
 */
package com.ralleria.ventas.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.DashboardSummary
import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.ui.DateField
import com.ralleria.ventas.ui.ScanSink
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: each MutableState parameter is both read for display and written by
 * click handlers, so the caller must keep the same instances across recompositions for toggles and
 * flags to persist.
 */
@Composable
internal fun DashboardScreenContent(
    padding: PaddingValues,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<DashboardSummary?>,
    selected: PrinterTarget?,
    scope: CoroutineScope,
    onConnectionLost: () -> Unit,
    lowStockExpanded: MutableState<Boolean>,
    showingTopProducts: MutableState<Boolean>,
    reportDate: MutableState<String>,
    pickingReportDate: MutableState<Boolean>,
    printing: MutableState<Boolean>,
    printerBindOpen: MutableState<Boolean>,
    showNoCompany: MutableState<Boolean>,
    printMessage: MutableState<String>,
    printError: MutableState<Boolean>,
    today: String
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        // ScanSink is composed before the when block, so in this Box anything it draws sits
        // beneath whichever content branch follows.
        ScanSink()

        // Branch order sets priority: if loading is true while error also holds text, only the
        // spinner shows; an error hides any stale data; a blank error with null data shows the
        // no-data message.
        when {
            loading.value -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            error.value.isNotBlank() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(error.value, color = MaterialTheme.colorScheme.error)
                }
            }
            data.value == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.dash_no_data))
                }
            }
            else -> {
                // The earlier null branch has already excluded null for this composition pass, so
                // the assertion holds here.
                val summary = data.value!!
                // verticalScroll comes before padding, so the 16dp inset lies inside the scrolling
                // area and scrolls with the content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each money card gets the same figure in two amounts, bs and foreign, taken
                    // straight from the summary without conversion here.
                    MoneyPairCard(
                        label = stringResource(R.string.dash_today_sales),
                        bs = summary.todaySalesBs,
                        foreign = summary.todaySalesForeign,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))

                    MoneyPairCard(
                        label = stringResource(R.string.dash_today_profit),
                        bs = summary.todayProfitBs,
                        foreign = summary.todayProfitForeign,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both count cards use weight(1f), so they split the row width equally
                        // whatever their text length.
                        CountCard(
                            label = stringResource(R.string.dash_product_count),
                            value = summary.productCount,
                            modifier = Modifier.weight(1f)
                        )
                        // The shown count is the size of lowStockProducts, so it always matches
                        // the number of rows the expanded list would show; tapping flips
                        // lowStockExpanded, which both this card and the list below read.
                        CountCard(
                            label = stringResource(R.string.dash_low_stock),
                            value = summary.lowStockProducts.size,
                            modifier = Modifier.weight(1f),
                            expanded = lowStockExpanded.value,
                            onToggle = { lowStockExpanded.value = !lowStockExpanded.value },
                            containerColor = Color(0xFFFAA48C),
                            contentColor = MaterialTheme.colorScheme.onBackground
                        )
                    }

                    // The list is composed only while expanded, so collapsing removes it from the
                    // layout rather than hiding it.
                    if (lowStockExpanded.value) {
                        Spacer(Modifier.height(12.dp))
                        LowStockList(items = summary.lowStockProducts)
                    }

                    // With an empty topProducts list the whole section, header and card, is
                    // skipped, and no way to open the full list is shown.
                    if (summary.topProducts.isNotEmpty()) {
                        Spacer(Modifier.height(20.dp))
                        // The header row and the preview card below both set showingTopProducts to
                        // true, so either tap gives the same result; this screen never sets it
                        // back to false.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { showingTopProducts.value = true },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.dash_top_products),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                text = "›",
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }

                        Spacer(Modifier.height(8.dp))
                        // Only the first three entries are previewed: five products show the first
                        // three, two show both.
                        val top = summary.topProducts.take(3)
                        Card(
                            modifier = Modifier.clickable { showingTopProducts.value = true },
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                        ) {
                            TopProductsCardContent(top = top)
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = stringResource(R.string.dash_print_report),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    // Tapping the field only raises pickingReportDate; this layout reads
                    // reportDate but never writes it.
                    DateField(
                        label = stringResource(R.string.dash_date),
                        value = reportDate.value,
                        onClick = { pickingReportDate.value = true },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // Disabling the button while printing.value is true blocks a second tap until
                    // onPrintReportTap, or whatever it starts in scope, clears the flag.
                    Button(
                        onClick = {
                            onPrintReportTap(
                                selected = selected,
                                scope = scope,
                                printerBindOpen = printerBindOpen,
                                onConnectionLost = onConnectionLost,
                                showNoCompany = showNoCompany,
                                printing = printing,
                                reportDate = reportDate,
                                printMessage = printMessage,
                                printError = printError
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !printing.value
                    ) {
                        // printing and reportDate are passed as lambdas, so the content reads
                        // current state when it composes, while today is a fixed string from the
                        // caller.
                        PrintReportButtonContent(
                            printing = { printing.value },
                            reportDate = { reportDate.value },
                            todayDate = today
                        )
                    }
                    // A blank message hides this line entirely; printError picks the error color,
                    // otherwise the secondary color shows a non-error message.
                    if (printMessage.value.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = printMessage.value,
                            color = if (printError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The rebind action appears only while printError is true and works by opening
                    // printerBindOpen, the same flag onPrintReportTap also receives.
                    if (printError.value) {
                        TextButton(onClick = { printerBindOpen.value = true }) {
                            RebindPrinterButtonContent()
                        }
                    }
                    // Trailing space keeps the last control clear of the bottom edge when scrolled
                    // to the end.
                    Spacer(Modifier.height(16.dp))

                }
            }
        }
    }
}
