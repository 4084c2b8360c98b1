/*
 * Renders one sale's detail screen from state handles that the caller creates and passes in.
 * invoke reads the loading, error and detail states and draws exactly one of four views: a
 * spinner, an error, a no-data text, or the full detail. The full detail shows the header and
 * items cards, then preview, print and return actions. Preview and print taps pass their state
 * handles to onPreviewTap and onPrintTap. This class only reads the results those handlers write
 * back and redraws from them. The return button only raises showReturnPasswordState, and this
 * class never reads that flag.
 */
package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.ui.fmtTicketMoney

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state handles the sale detail screen reads and writes, so one composable can render
 * the sale and drive preview, print and return actions. The caller owns the states.
 */
internal class SaleDetailScreenBody(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val detailState: MutableState<Pair<SaleEntity, List<SaleItemEntity>>?>,
    private val scope: CoroutineScope,
    private val onConnectionLost: () -> Unit,
    private val target: PrinterTarget?,
    private val terminalsState: MutableState<Map<Long, String>>,
    private val printingState: MutableState<Boolean>,
    private val previewLoadingState: MutableState<Boolean>,
    private val previewErrorState: MutableState<String>,
    private val previewCompanyState: MutableState<CompanyEntity?>,
    private val previewPaymentsState: MutableState<List<SalePaymentEntity>>,
    private val showPreviewState: MutableState<Boolean>,
    private val printerBindOpenState: MutableState<Boolean>,
    private val showNoCompanyState: MutableState<Boolean>,
    private val printMessageState: MutableState<String>,
    private val printErrorState: MutableState<Boolean>,
    private val showReturnPasswordState: MutableState<Boolean>,
) {
    /**
     * operator invoke lets the caller draw the screen as body(padding). The padding wraps the
     * outer column, so it applies to the spinner, the error and the detail alike.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The checks run in a fixed order: loading, then error, then no data. Only the first
            // one that matches is drawn.
            if (loadingState.value) {
                // Fills the column and centres the spinner in it.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
                // Leaves the Column early so only the spinner shows and the detail below is never
                // drawn against stale data.
                return@Column
            }

            // A blank string means no error. Any non-blank text replaces the whole screen.
            if (!errorState.value.isBlank()) {
                // Same full-size centred box as the spinner, showing the error text in the error
                // colour.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        errorState.value,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                return@Column
            }

            // Reached only when loading is false and the error is blank.
            if (detailState.value == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.dash_no_data))
                }
                return@Column
            }

            // The null case returned above, so this value is present here.
            val d = detailState.value!!
            // first holds the sale and second holds its items. Both come from the same pair, so
            // they always describe the same sale.
            val sale: SaleEntity = d.first
            val items: List<SaleItemEntity> = d.second

            // The padding comes after verticalScroll, so it scrolls with the content instead of
            // staying fixed around the viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header card. It uses the same primaryContainer colour as the items card below,
                // so the two read as one block.
                Card(
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer),
                    content = {
                        saleHeaderCard(sale, terminalsState)
                    }
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Section title between the header and the item list.
                Text(
                    text = stringResource(R.string.sale_items_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )

                Spacer(modifier = Modifier.height(8.dp))

                Card(
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer),
                    content = {
                        saleItemsCard(items, sale)
                    }
                )

                Spacer(modifier = Modifier.height(20.dp))

                // Preview is disabled while a print or another preview load is running, so the two
                // don't overlap.
                val canPreview = !printingState.value && !previewLoadingState.value
                // onPreviewTap receives the state handles for its progress, error, company,
                // payments and visibility. Whatever it writes there is what this screen shows on
                // the next recomposition.
                Button(
                    onClick = {
                        onPreviewTap(
                            scope,
                            previewLoadingState,
                            detailState,
                            previewErrorState,
                            onConnectionLost,
                            previewCompanyState,
                            previewPaymentsState,
                            showPreviewState
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canPreview,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE5E7EB),
                        contentColor = MaterialTheme.colorScheme.onBackground
                    )
                ) {
                    // The label reads previewLoadingState, so it switches to the loading text
                    // while a preview is being fetched.
                    previewButtonLabel(previewLoadingState)
                }

                // Only a non-blank preview error takes space under the button.
                if (!previewErrorState.value.isBlank()) {
                    // The spacer is inside the if, so no gap is left when there is no preview
                    // error.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = previewErrorState.value,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Only an active print blocks printing. A preview load in progress does not.
                val canPrint = !printingState.value
                // The print button stays enabled when target is null. onPrintTap receives target
                // as it is, along with printerBindOpenState and showNoCompanyState.
                Button(
                    onClick = {
                        onPrintTap(
                            target,
                            scope,
                            printerBindOpenState,
                            onConnectionLost,
                            showNoCompanyState,
                            detailState,
                            printingState,
                            printMessageState,
                            printErrorState
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canPrint,
                ) {
                    // The label reads printingState, so it shows the printing text for as long as
                    // the print runs.
                    printButtonLabel(printingState)
                }

                // A blank message hides the whole block, including its spacer.
                if (!printMessageState.value.isBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // The same message line reports both success and failure, and printErrorState
                    // picks the colour.
                    val color = if (printErrorState.value) {
                        // The error colour is used when printErrorState is true.
                        MaterialTheme.colorScheme.error
                    } else {
                        // Otherwise the secondary colour is used.
                        MaterialTheme.colorScheme.secondary
                    }

                    Text(
                        text = printMessageState.value,
                        color = color,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The printer binding shortcut appears only after a failed print. It just raises
                // printerBindOpenState.
                if (printErrorState.value) {
                    // Whatever handles printerBindOpenState is outside this class.
                    TextButton(
                        onClick = { printerBindOpenState.value = true }
                    ) {
                        bindPrinterLabel()
                    }
                }

                // Gap between the print area and the return action.
                Spacer(modifier = Modifier.height(8.dp))

                // A returned sale shows a disabled marker instead of the return action
                if (sale.returned == true) {
                    // Disabled, so the empty handler never runs.
                    OutlinedButton(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                    ) {
                        // The label only marks the sale as already returned.
                        returnedLabel()
                    }
                } else {
                    // This branch is reached when returned is false or null. The tap only raises
                    // the password prompt flag.
                    Button(
                        onClick = { showReturnPasswordState.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = Color.White
                        ),
                    ) {
                        // The error colour makes the return action stand out from the preview and
                        // print buttons.
                        returnLabel()
                    }
                }
            }
        }
    }

    /**
     * The companion lets SaleDetailParts and SalesScreen format amounts without an instance of
     * this class.
     */
    companion object {
        @JvmStatic
        fun fmtSale(sale: SaleEntity, bs: Double): String {
            // The sale's own currency and rate are passed on unchanged. Every amount shown for a
            // sale therefore uses the same conversion.
            return fmtTicketMoney(sale.currency, sale.rate, bs)
        }
    }
}
