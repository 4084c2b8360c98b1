package com.ralleria.ventas.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.TopProduct
import com.ralleria.ventas.ui.ScreenTopBar
import com.ralleria.ventas.ui.fmtMoney

/** One ranked row: position and name, quantity, amount. */
@Composable
private fun TopProductRow(rank: Int, p: TopProduct, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth()) {
        Text(stringResource(R.string.dash_top_item, rank, p.name), Modifier.weight(1f), maxLines = 1)
        Text("×${p.qty}  ", fontWeight = FontWeight.Bold)
        Text("${SettingsStore.currency()}${fmtMoney(p.amount)}", style = MaterialTheme.typography.bodySmall)
    }
}

/** The first entries of the top products, inside the dashboard's card. */
@Composable
internal fun TopProductsCardContent(top: List<TopProduct>) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        top.forEachIndexed { i, p -> TopProductRow(i + 1, p, Modifier.padding(vertical = 4.dp)) }
    }
}

/** The full top-products list, with a back action. */
@Composable
internal fun TopProductsScreen(products: List<TopProduct>, onBack: () -> Unit) {
    Scaffold(topBar = { ScreenTopBar(stringResource(R.string.dash_top_products), onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            itemsIndexed(products) { i, p ->
                TopProductRow(i + 1, p, Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                HorizontalDivider()
            }
        }
    }
}

/** The report button's label: printing, today's report, or the picked date's. */
@Composable
internal fun PrintReportButtonContent(printing: () -> Boolean, reportDate: () -> String, todayDate: String) {
    Text(
        stringResource(
            when {
                printing() -> R.string.dash_printing
                reportDate() == todayDate -> R.string.dash_print_today_report
                else -> R.string.dash_print_date_report
            },
        ),
    )
}

/** After a failed print: bind another printer. */
@Composable
internal fun RebindPrinterButtonContent() {
    Text(stringResource(R.string.dash_rebind_printer))
}
