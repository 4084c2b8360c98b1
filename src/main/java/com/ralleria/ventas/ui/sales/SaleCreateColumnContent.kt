/*
 * Builds the search part of the sale-creation screen: a product search field, an optional error
 * message and a short scrollable list below it. SaleSearchSection is the entry point and only
 * wraps the private SaleCreateColumnContent in a Column. The caller owns all state as MutableState
 * and snapshot collections, and this code reads those holders and writes to them from callbacks.
 * While query is non-empty the list shows matching suggestions. Otherwise it shows the products
 * already chosen, then the quick-sale lines, then a hint that sends focus back to the search
 * field.
 */
package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.TerminalConfig
import com.ralleria.ventas.data.db.ProductEntity

/**
 * Because this is an extension on ColumnScope, it can only be called inside a column's content, as
 * SaleSearchSection does. Every MutableState and snapshot collection passed in belongs to the
 * caller, so writes made here recompose whatever else reads them.
 */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.SaleCreateColumnContent(
    search: MutableState<String>,
    query: String,
    products: MutableState<List<ProductEntity>>,
    suggestions: List<ProductEntity>,
    selected: List<ProductEntity>,
    quickLines: SnapshotStateList<QuickLine>,
    quickSlots: List<TerminalConfig.QuickSaleSlot>,
    quickEditLine: MutableState<QuickLine?>,
    qty: SnapshotStateMap<Long, Int>,
    qtyDialogProduct: MutableState<ProductEntity?>,
    message: MutableState<String?>,
    ticketCurrency: MutableState<String>,
    quickLimits: List<Double>,
    quickSet: List<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    searchFocus: FocusRequester,
    searchInteraction: MutableInteractionSource,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The field is tied to searchFocus so the "keep adding" hint further down can return focus
        // here. The keyboard's Search action passes the current search holder, the quantity map,
        // the quick lines, the limits and the message holder to onScanAdd.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
            label = { Text("Buscar producto") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (search.value.isNotEmpty()) {
                    // The clear button is shown only while the text is non-empty, and it resets
                    // search to an empty string.
                    IconButton(onClick = { search.value = "" }) {
                        Icon(Icons.Filled.Clear, contentDescription = "Limpiar")
                    }
                }
            },
            singleLine = true,
            interactionSource = searchInteraction,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onScanAdd(quickLimits, quickSet, keyboardController, search, ticketCurrency, products, qty, message, quickLines)
            }),
        )
        // The value is copied into a local first because MutableState.value is an interface
        // property, which Kotlin cannot smart-cast to non-null inside the if.
        val localMessage = message.value
        if (localMessage != null) {
            Text(
                text = localMessage,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Height is capped at 130 dp and the list scrolls within that space. rememberScrollState
        // keeps the scroll position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 130.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The list branches on query rather than on search.value. A non-empty query switches
            // to suggestion mode, which hides the selected products and quick lines.
            if (query.isNotEmpty()) {
                // An empty suggestion list for a non-empty query shows the no-match text, dimmed
                // to 60% alpha, instead of leaving the area blank.
                if (suggestions.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.prod_no_match),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        )
                    }
                } else {
                    // Each row takes its count from qty keyed by product id and falls back to 0.
                    // For example, a product whose id has no entry in the map shows 0. Tapping the
                    // count only stores the product in qtyDialogProduct for the caller to act on.
                    suggestions.forEach { p ->
                        ProductLine(
                            product = p,
                            qty = qty[p.id] ?: 0,
                            stockLabel = fmtBs(ticketCurrency, p.price),
                            onAdd = { tryAdd(qty, keyboardController, message, p) },
                            onDec = { decItem(qty, message, p) },
                            onQtyClick = { qtyDialogProduct.value = p },
                        )
                    }
                }
            } else {
                // If there are no selected products and no quick lines, nothing is rendered here,
                // including the hint.
                if (selected.isNotEmpty() || quickLines.isNotEmpty()) {
                    selected.forEach { p ->
                        ProductLine(
                            product = p,
                            qty = qty[p.id] ?: 0,
                            stockLabel = fmtBs(ticketCurrency, p.price),
                            onAdd = { tryAdd(qty, keyboardController, message, p) },
                            onDec = { decItem(qty, message, p) },
                            onQtyClick = { qtyDialogProduct.value = p },
                        )
                    }
                    // Líneas de venta rápida
                    quickLines.forEach { line ->
                        val slotDesc = quickLineName(quickSlots, line.kind)
                        // The add and decrement buttons identify the line by its kind and amount
                        // and pass +1 or -1 to changeQuickQty. Tapping the description stores the
                        // whole line in quickEditLine.
                        QuickLineRow(
                            description = slotDesc,
                            amount = fmtBs(ticketCurrency, line.amount),
                            qty = line.qty,
                            onAdd = { changeQuickQty(quickLines, line.kind, line.amount, 1) },
                            onDec = { changeQuickQty(quickLines, line.kind, line.amount, -1) },
                            onDescClick = { quickEditLine.value = line },
                        )
                    }
                    // Tapping the hint asks searchFocus for focus. This works because the same
                    // requester is attached to the search field above.
                    Text(
                        text = stringResource(R.string.sale_keep_adding),
                        modifier = Modifier.clickable { searchFocus.requestFocus() },
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

    }
}

/** The search field, its message and the ticket's lines, inside the sale list. */
@Composable
@Suppress("LongParameterList")
internal fun SaleSearchSection(
    quickLimits: List<Double>,
    quickSet: List<Boolean>,
    ticketCurrency: MutableState<String>,
    qty: SnapshotStateMap<Long, Int>,
    keyboardController: SoftwareKeyboardController?,
    quickLines: SnapshotStateList<QuickLine>,
    searchFocus: FocusRequester,
    searchInteraction: MutableInteractionSource,
    search: MutableState<String>,
    products: MutableState<List<ProductEntity>>,
    message: MutableState<String?>,
    query: String,
    suggestions: List<ProductEntity>,
    selected: List<ProductEntity>,
    qtyDialogProduct: MutableState<ProductEntity?>,
    quickSlots: List<TerminalConfig.QuickSaleSlot>,
    quickEditLine: MutableState<QuickLine?>,
) {
    // This Column supplies the ColumnScope receiver that SaleCreateColumnContent needs.
    Column {
        // Arguments are passed by position, in an order that differs from this function's own
        // parameter list. If either signature changes, this call must follow the callee's order.
        SaleCreateColumnContent(
            search, query, products, suggestions, selected, quickLines, quickSlots, quickEditLine, qty,
            qtyDialogProduct, message, ticketCurrency, quickLimits, quickSet, keyboardController, searchFocus,
            searchInteraction,
        )
    }
}
