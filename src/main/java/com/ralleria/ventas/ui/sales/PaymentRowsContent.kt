/*
 * Renders the editable payment rows of a sale inside a section card, with a change line and a
 * button to add rows. Each row offers currency chips, a method picker and an amount field. All
 * state lives in the caller's SnapshotStateList and ticket-currency state. Every edit replaces the
 * row at its index with a modified copy, and that write to the observed list drives recomposition.
 * SaleTotalsSection builds a PaymentRowsContent and invokes it at once, so the class is composed
 * inline and keeps nothing between recompositions.
 */
package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ralleria.ventas.R
import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.PaymentMethods
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.ui.SectionCard
import com.ralleria.ventas.ui.groupAmountInput
import com.ralleria.ventas.ui.parseAmountInput
import com.ralleria.ventas.ui.paymentChipColors

/**
 * A composable function object holding the inputs for one composition of the payment rows; total
 * and change are read as given and never recomputed here.
 */
private class PaymentRowsContent(
    private val payments: SnapshotStateList<PayRow>,
    private val total: Double,
    private val cashMethod: String,
    private val change: Double,
    private val ticketCurrencyState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // One text measurer is remembered per composition and shared by every row's method box.
        val measurer = rememberTextMeasurer()
        // The index i is captured by each row's callbacks, so every edit writes back to that
        // position in the list.
        payments.forEachIndexed { i, row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Chip enablement comes from currencyEnabled; a click on the already selected
                // currency does nothing.
                currencyOptions().forEach { option ->
                    FilterChip(
                        selected = row.currency == option.code,
                        onClick = {
                            // Switching currency converts the entered amount and keeps the method only if it is offered for the new currency
                            if (option.code != row.currency) {
                                // The amount is first turned into Bs using the row's old currency,
                                // so the value survives the switch.
                                val bs = Currency.toBs(
                                    parseAmountInput(row.amountText), row.currency
                                )
                                // The current slot is kept only if it appears among the slots
                                // offered for the new currency's foreign or local group; otherwise
                                // the row falls back to the cash slot with cashMethod.
                                val keep = SettingsStore.methodSlotsFor(
                                    Currency.isForeign(option.code)
                                ).contains(row.slot)
                                // A blank amount stays blank; otherwise the Bs value is
                                // re-expressed through Currency.ceilFace at the new currency's
                                // sale rate.
                                payments[i] = row.copy(
                                    slot = if (keep) row.slot else PaymentMethods.CASH_SLOT,
                                    method = if (keep) row.method else cashMethod,
                                    currency = option.code,
                                    amountText = if (row.amountText.isBlank()) row.amountText
                                    else fmtAmount(
                                        Currency.ceilFace(
                                            bs, option.code, Currency.saleRate(option.code)
                                        )
                                    )
                                )
                            }
                        },
                        label = { CurrencyChipLabel(option) },
                        enabled = currencyEnabled(option.code),
                        colors = paymentChipColors()
                    )
                }
                // The weighted spacer pushes the remove button to the row's end.
                Spacer(Modifier.weight(1f))
                // Removal is offered only when there are two or more rows, so this button can
                // never empty the list.
                if (payments.size > 1) {
                    IconButton(onClick = { payments.removeAt(i) }) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = stringResource(R.string.common_remove)
                        )
                    }
                }
            }
            // Options depend on the row's currency, so they change after a currency switch.
            val methodOptions = methodOptionsFor(row.currency)
            // Picking a non-cash method on an empty row pre-fills what is still owed after the other rows
            val onMethodPick: (PaymentMethods.MethodOption) -> Unit = { opt ->
                val isCash = opt.slot == PaymentMethods.CASH_SLOT
                val othersBs = payments.filterIndexed { j, _ -> j != i }
                    .sumOf { p -> Currency.toBs(
                        parseAmountInput(p.amountText), p.currency
                    ) }
                val remainingBs = (total - othersBs).coerceAtLeast(0.0)
                val targetCur = PaymentMethods.currencyAfterPick(row.currency, opt.slot)
                payments[i] = row.copy(
                    slot = opt.slot,
                    method = opt.name,
                    currency = targetCur,
                    amountText = if (!isCash && row.amountText.isBlank()) {
                        // For example, a total of 100 Bs with other rows worth 60 Bs pre-fills 40
                        // Bs in targetCur. If the other rows add up to 130 Bs, the result is
                        // clamped to 0 rather than going negative.
                        fmtAmount(Currency.ceilFace(remainingBs, targetCur, Currency.saleRate(targetCur)))
                    } else row.amountText
                )
            }
            // The method picker sits in a full-width BoxWithConstraints, whose scope exposes the
            // measured width.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                PaymentRowBoxContent(methodOptions, measurer, row, onMethodPick)
            }
            // Typed text is passed through groupAmountInput before it is stored. Other code reads
            // the row amount back through parseAmountInput.
            OutlinedTextField(
                value = row.amountText, onValueChange = { payments[i] = row.copy(amountText = groupAmountInput(it)) }, modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sale_amount)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        // Footer row: the change text takes the free width and the add button keeps its natural
        // size.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Change is formatted by fmtBs against the current ticket currency. It is capped at
            // two lines and ellipsized when longer.
            Text(
                stringResource(R.string.sale_change, fmtBs(ticketCurrencyState, change)),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.60f),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // A new row starts on the cash slot in whatever ticket currency is set when the button
            // is clicked.
            TextButton(
                onClick = {
                    payments.add(PayRow(PaymentMethods.CASH_SLOT, cashMethod, ticketCurrencyState.value))
                },
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFE02D12))
            ) {
                Text(stringResource(R.string.sale_add_payment))
            }
        }
    }
}

/** The payment rows with the change line, under the payment section's title. */
@Composable
internal fun SaleTotalsSection(
    payments: SnapshotStateList<PayRow>,
    total: Double,
    cashMethod: String,
    change: Double,
    ticketCurrency: MutableState<String>,
) {
    // The rows are composed as the card's content with 8.dp between children.
    SectionCard(stringResource(R.string.sale_payment_section), contentSpacing = 8.dp) {
        // A fresh instance is built on each recomposition and invoked immediately, which is safe
        // because it holds only the passed-in references.
        PaymentRowsContent(payments, total, cashMethod, change, ticketCurrency)()
    }
}
