/*
 * Builds the shared pieces of the sale screens: a sale's local date and time, its terminal label,
 * the header and item cards, and the labels of the detail screen's buttons. Every amount goes
 * through SaleDetailScreenBody.fmtSale, so the list rows, header total, line totals and unit
 * prices all use the currency and rate stored on the sale. The preview and print labels read the
 * state they are given and switch their text while that state is true.
 */
package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.ui.fmtMoney
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date and time of a sale on this terminal's clock. */
internal fun saleTime(sale: SaleEntity): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(sale.createdAt))

/** The card label of the terminal that made the sale. */
@Composable
internal fun terminalText(terminalId: Long?, names: Map<Long, String>): String =
    TerminalLabel.of(terminalId, names).resolve(
        stringResource(R.string.sale_terminal_main),
        stringResource(R.string.sale_terminal_label, terminalId?.toString().orEmpty()),
    )

/** Order number, date and time, terminal, customer, ticket currency and rate, total. */
@Composable
internal fun saleHeaderCard(sale: SaleEntity, terminals: MutableState<Map<Long, String>>) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(sale.orderNo, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // Reading terminals.value during composition means a later change to the terminal map
        // redraws this line with the new name.
        Text(saleTime(sale) + " · " + terminalText(sale.terminalId, terminals.value))
        // Nulls are dropped first and blank strings after, so a sale with a name and a blank ID
        // number shows the name alone. A sale with neither skips the customer row.
        val customer = listOfNotNull(sale.customerName, sale.customerIdNo).filter { it.isNotBlank() }
        if (customer.isNotEmpty()) InfoRow(stringResource(R.string.sale_customer_section), customer.joinToString(" · "))
        // A sale with no stored currency is shown as Currency.BS.
        val currency = sale.currency ?: Currency.BS
        // The rate is shown only for a foreign currency with a rate above zero, so the !! below
        // cannot meet null. A rate of null or 0.0 leaves the row showing the currency code alone.
        InfoRow(
            stringResource(R.string.sale_ticket_currency),
            if (Currency.isForeign(currency) && (sale.rate ?: 0.0) > 0) "$currency · ${fmtMoney(sale.rate!!)}" else currency,
        )
        InfoRow(stringResource(R.string.sale_total), SaleDetailScreenBody.fmtSale(sale, sale.total))
    }
}

/** Each item's quantity, name, price and line total, in the ticket's currency. */
@Composable
internal fun saleItemsCard(items: List<SaleItemEntity>, sale: SaleEntity) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            Row(Modifier.fillMaxWidth()) {
                Text("${item.quantity} × ${item.productName}", Modifier.weight(1f))
                // The line total is computed here from unitPrice × quantity, not read from the
                // item. For example, 3 × 2.5 gives 7.5, which fmtSale then formats for the ticket.
                Text(SaleDetailScreenBody.fmtSale(sale, item.unitPrice * item.quantity), fontWeight = FontWeight.Medium)
            }
            // Unit price on its own smaller line under each item row.
            Text("@ " + SaleDetailScreenBody.fmtSale(sale, item.unitPrice), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows the loading text while loading is true and the preview text otherwise.
 */
@Composable
internal fun previewButtonLabel(loading: MutableState<Boolean>) =
    Text(stringResource(if (loading.value) R.string.common_loading else R.string.sale_preview_receipt))

/**
 * Shows the printing text while printing is true and the print text otherwise.
 */
@Composable
internal fun printButtonLabel(printing: MutableState<Boolean>) =
    Text(stringResource(if (printing.value) R.string.dash_printing else R.string.sale_print_receipt))

@Composable
internal fun bindPrinterLabel() = Text(stringResource(R.string.other_bind_printer))

@Composable
internal fun returnedLabel() = Text(stringResource(R.string.sale_returned))

@Composable
internal fun returnLabel() = Text(stringResource(R.string.sale_return))
