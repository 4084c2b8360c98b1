/*
 * Lays out the sale creation screen under the scaffold's padding. It shows a spinner while
 * loading, a notice when the product catalogue is empty, or else the working screen. The working
 * screen is a scrolling list of sections (quick-sale entries, product search, payment totals,
 * customer lookup and an optional error) above a fixed footer. The footer holds the sale total,
 * its foreign-currency equivalent, the item count and the cancel and submit buttons. The caller
 * owns all state and hands it in as plain values or as mutable holders, which the sections and the
 * submit call receive directly.
 */
package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.ralleria.ventas.R
import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.TerminalConfig
import com.ralleria.ventas.data.db.CustomerEntity
import com.ralleria.ventas.data.db.ProductEntity
import com.ralleria.ventas.ui.fmtForeignEquivalent
import com.ralleria.ventas.ui.fmtMoney

import kotlinx.coroutines.CoroutineScope

/**
 * Scaffold body of the sale creation screen: a loading indicator, the empty
 * catalogue message, or the sale list followed by the totals footer with the
 * cancel and submit actions.
 */
@Suppress("LongParameterList")
@Composable
internal fun SaleCreateScreenBody(
    padding: PaddingValues,
    loading: MutableState<Boolean>,
    ticketCurrency: MutableState<String>,
    quickLimits: List<Double>,
    qty: SnapshotStateMap<Long, Int>,
    query: String,
    suggestions: List<ProductEntity>,
    quickLines: SnapshotStateList<QuickLine>,
    quickSlots: List<TerminalConfig.QuickSaleSlot>,
    cashMethod: String,
    payments: SnapshotStateList<PayRow>,
    total: Double,
    change: Double,
    matchedCustomer: CustomerEntity?,
    customerQueryText: String,
    customerQueryState: MutableState<String>,
    customerMatches: List<CustomerEntity>,
    customerMaster: MutableState<List<CustomerEntity>>,
    qtyCount: Int,
    products: MutableState<List<ProductEntity>>,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    onConnectionLost: () -> Unit,
    quickSet: List<Boolean>,
    scope: CoroutineScope,
    message: MutableState<String?>,
    selected: List<ProductEntity>,
    keyboard: SoftwareKeyboardController?,
    qtyDialogProduct: MutableState<ProductEntity?>,
    quickLineEdit: MutableState<QuickLine?>,
    searchFocus: FocusRequester,
    interaction: MutableInteractionSource,
    search: MutableState<String>,
    error: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // The outer column takes the whole area left by the scaffold; each branch below decides what
    // fills it, and only the last branch adds the footer.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Branch order matters: loading is tested first, so the spinner shows even while products
        // is still empty, and the empty-catalogue notice only appears once loading is false.
        // Neither of these two branches draws the footer, so cancel and submit are only on screen
        // when there are products.
        when {
            loading.value -> {
                // weight(1f) gives the box all free height in the column; with no footer in this
                // branch the indicator is centred in the full padded area.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            products.value.isEmpty() -> {
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The notice uses the background text colour at 60% alpha, the same muted tone
                    // as the footer's label and count lines.
                    Text(
                        stringResource(R.string.sale_no_products),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    )
                }
            }
            else -> {
                // Weighted so the list gets whatever height the footer below leaves; the
                // unweighted footer is measured at its natural height first, and the list scrolls
                // inside the remainder.
                Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The item-building lambda is remembered against these keys and only rebuilt
                    // when one of them changes. Holders not listed, such as payments, search,
                    // products, message, customerMaster and error, are captured by reference, so
                    // their contents are read when the lambda runs rather than when it was built.
                    val lazyContent: LazyListScope.() -> Unit =
                        remember(
                            ticketCurrency, quickLimits, quickSet, qty, keyboard, quickLines,
                            searchFocus, query, suggestions, selected, quickSlots, cashMethod,
                            total, change, matchedCustomer, customerQueryState, customerQueryText,
                            customerMatches,
                        ) {
                            {
                                // Sections appear in a fixed order, each as its own lazy item:
                                // quick-sale entries, search, totals, customer, then the optional
                                // error.
                                item {
                                    QuickSaleEntries(ticketCurrency, payments)
                                }
                                item {
                                    // The search section receives mutable holders (search,
                                    // products, message, qtyDialogProduct, quickLineEdit)
                                    // alongside plain values, so screen state can change from
                                    // inside it without callbacks through this function.
                                    SaleSearchSection(
                                        quickLimits,
                                        quickSet,
                                        ticketCurrency,
                                        qty,
                                        keyboard,
                                        quickLines,
                                        searchFocus,
                                        interaction,
                                        search,
                                        products,
                                        message,
                                        query,
                                        suggestions,
                                        selected,
                                        qtyDialogProduct,
                                        quickSlots,
                                        quickLineEdit,
                                    )
                                }
                                item {
                                    // Totals get the same payments list that submit is given
                                    // below, so the payment rows shown here are the ones sent with
                                    // the sale.
                                    SaleTotalsSection(payments, total, cashMethod, change, ticketCurrency)
                                }
                                item {
                                    // Customer lookup gets both the query holder and its current
                                    // text, and the full customer list holder as well as the
                                    // current matches.
                                    SaleCustomerSection(
                                        customerQueryState,
                                        customerQueryText,
                                        matchedCustomer,
                                        customerMatches,
                                        customerMaster,
                                    )
                                }
                                // Read from the state each time so a new error shows without new keys.
                                if (error.value.isNotBlank()) {
                                    item {
                                        // The error item exists only while the message is not
                                        // blank; blanking the text drops the item from the list.
                                        SaleErrorSection(error)
                                    }
                                }
                            }
                        }
                    // Horizontal padding matches the footer's 16 dp so list and footer line up;
                    // items are spaced 8 dp apart.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = lazyContent,
                    )
                }
                // The footer sits outside the LazyColumn, so it stays visible however far the list
                // is scrolled.
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            stringResource(R.string.sale_total),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The currency string from settings is prefixed directly to the formatted
                        // amount, with no separator added here.
                        val totalText = SettingsStore.currency() +
                            fmtMoney(total)
                        val foreignCode = SettingsStore.foreignCurrency()
                        // The sale rate for the configured foreign currency is looked up and, with
                        // the code, used to format the equivalent of total.
                        val foreignRate = Currency.saleRate(SettingsStore.foreignCurrency())
                        val foreignText = fmtForeignEquivalent(total, foreignCode, foreignRate)
                        // An empty foreign text yields an empty body, so the sale_foreign_paid
                        // string is only formatted when there is an equivalent to show.
                        val foreignBody =
                            if (foreignText.isEmpty()) "" else stringResource(R.string.sale_foreign_paid, foreignText)
                        // rememberTextMeasurer keeps one measurer across recompositions; it and
                        // the style, size and direction below are what SaleTotalsDetail receives
                        // along with both texts.
                        val measurer = rememberTextMeasurer()
                        val bodyStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                        // fontSize.value drops the sp unit, giving the headline size as a bare
                        // Float.
                        val bodyFontSizeSp = MaterialTheme.typography.headlineSmall.fontSize.value
                        val layoutDirection = LocalLayoutDirection.current
                        // BoxWithConstraints makes the footer's width constraints available in the
                        // scope where SaleTotalsDetail is composed.
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                            SaleTotalsDetail(foreignBody, measurer, totalText, bodyFontSizeSp, bodyStyle, layoutDirection)
                        }
                        // The count line only appears once at least one product or quick line is
                        // in the sale; qtyCount comes from the caller and is only formatted here.
                        if (selected.isNotEmpty() || quickLines.isNotEmpty()) {
                            Text(
                                stringResource(
                                    R.string.sale_total_count,
                                    qtyCount,
                                ),
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // Buttons are pushed to the end of the row, cancel first and submit last, with
                    // an 8 dp gap between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel only calls onCancel and is never disabled, so it stays clickable
                        // even while a submission is running.
                        FilledTonalButton(
                            onClick = onCancel,
                            colors = ButtonDefaults.filledTonalButtonColors(
                                containerColor = Color(0xFFFAA48C),
                                contentColor = MaterialTheme.colorScheme.onBackground,
                            ),
                        ) {
                            // contentDescription is null because the text beside the icon already
                            // labels the button.
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.common_cancel))
                        }
                        Spacer(Modifier.width(8.dp))
                        // The click lambda is remembered against these keys so the Button keeps
                        // the same callback between recompositions. payments, error and submitting
                        // are not keys; they are holders passed by reference, so submit sees their
                        // contents at click time.
                        val onSubmit = remember(
                            selected,
                            quickLines,
                            quickSlots,
                            ticketCurrency,
                            total,
                            cashMethod,
                            scope,
                            matchedCustomer,
                            qty,
                            onDone,
                            onConnectionLost,
                        ) {
                            {
                                // Every argument is passed by name; the error and submitting
                                // holders go in as mutable state, and onDone and onConnectionLost
                                // are forwarded unchanged from the caller.
                                submit(
                                    selected = selected,
                                    quickLines = quickLines,
                                    payments = payments,
                                    total = total,
                                    cashMethod = cashMethod,
                                    scope = scope,
                                    error = error,
                                    quickSlots = quickSlots,
                                    ticketCurrency = ticketCurrency,
                                    submitting = submitting,
                                    matchedCustomer = matchedCustomer,
                                    onDone = onDone,
                                    onConnectionLost = onConnectionLost,
                                    qty = qty,
                                )
                            }
                        }
                        // Disabled while a submission is in flight to avoid duplicate sales.
                        Button(onClick = onSubmit, enabled = !submitting.value, content = { SaleSubmitLabel(submitting) })
                    }
                }
            }
        }
    }
}
