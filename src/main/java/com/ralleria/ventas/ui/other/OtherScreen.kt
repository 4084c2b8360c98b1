/*
 * Lays out the "other" screen: the settings card, a quick-sale card, and the dialogs those rows
 * open. OtherScreen makes every flag as a remembered MutableState. It passes the state objects
 * themselves to OtherScreenContent, so rows drawn there can raise a flag, and the if-blocks after
 * the Scaffold show the matching dialog. SettingRow and IdentityRow give one-line rows that use
 * the card's onPrimaryContainer text colour. formatRate turns a rate into text for display.
 */
package com.ralleria.ventas.ui.other

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.print.ReceiptLogo
import com.ralleria.ventas.ui.ConfirmDialog
import com.ralleria.ventas.ui.PrinterBindDialog
import com.ralleria.ventas.ui.ScanSink

@Composable
fun OtherScreen(onRescan: () -> Unit) {
    val ctx = LocalContext.current
    // Each flag is kept both as a MutableState, to hand down to OtherScreenContent, and as a
    // delegated var, to read and write here; both refer to the same state.
    val printerBindOpenState = remember { mutableStateOf(false) }
    var printerBindOpen by printerBindOpenState
    val logoOpenState = remember { mutableStateOf(false) }
    var logoOpen by logoOpenState
    // ReceiptLogo.exists is checked only on the first composition because of remember; after that,
    // hasLogo changes only through the logo dialog's callback.
    val hasLogoState = remember { mutableStateOf(ReceiptLogo.exists(ctx)) }
    var hasLogo by hasLogoState
    // Has no delegated var because this function never reads or writes it; it is only passed down.
    val openDrawerState = remember { mutableStateOf(SettingsStore.openDrawerOnPrint()) }
    // "Top N" report count, picked through a dialog.
    val reportTopState = remember { mutableStateOf(SettingsStore.reportTopN()) }
    var reportTop by reportTopState
    val reportTopOpenState = remember { mutableStateOf(false) }
    var reportTopOpen by reportTopOpenState
    val confirmRescanState = remember { mutableStateOf(false) }
    var confirmRescan by confirmRescanState
    val updateOpenState = remember { mutableStateOf(false) }
    var updateOpen by updateOpenState
    // Not remembered, so SettingsStore is read again on every recomposition of OtherScreen.
    val quickSlots = SettingsStore.quickSaleSlots()
    // Zero insets mean the Scaffold adds no system-bar padding.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            ScanSink()
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                  // Only the settings card scrolls; the quick-sale card below does not.
                  Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
                    // Keyed on the bind dialog, so the printer row reads the saved printer again once it closes.
                    key(printerBindOpen) {
                        OtherScreenContent(
                            printerBindOpenState, hasLogoState, logoOpenState, openDrawerState,
                            reportTopState, reportTopOpenState, confirmRescanState, updateOpenState,
                        )
                    }
                  }
                }

                // ── Accesos rápidos a ventas ──────────────────
                Spacer(Modifier.height(28.dp))
                Text(
                    text = stringResource(R.string.quick_sale_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                    // Gets the slot list read at the top of this composition.
                    OtherScreenCardContent(quickSlots)
                }
            }
        }
    }

    // Both callbacks clear the flag, so closing the dialog without binding also changes the key
    // above.
    if (printerBindOpen) {
        PrinterBindDialog(onBound = { printerBindOpen = false }, onDismiss = { printerBindOpen = false })
    }
    if (logoOpen) {
        // The dialog reports logo changes through onHasLogoChange, so the logo row updates without
        // checking storage again.
        LogoDialog(hasLogo, onHasLogoChange = { hasLogo = it }, onDismiss = { logoOpen = false })
    }
    if (reportTopOpen) {
        // After saving n, the value is read back from SettingsStore instead of using n, so
        // reportTop holds whatever the store kept.
        ReportTopDialog(
            initial = reportTop,
            onConfirm = { n -> SettingsStore.setReportTopN(n); reportTop = SettingsStore.reportTopN() },
            onDismiss = { reportTopOpen = false },
        )
    }
    if (confirmRescan) {
        // Confirming hands control to the caller's onRescan.
        ConfirmDialog(
            title = stringResource(R.string.other_rescan_confirm_title),
            text = stringResource(R.string.other_rescan_confirm_text),
            onConfirm = onRescan,
            onDismiss = { confirmRescan = false },
        )
    }
    if (updateOpen) {
        UpdateDialog(known = null, onDismiss = { updateOpen = false })
    }
}

@Composable
internal fun IdentityRow(name: String) {
    // A blank name, such as "  ", draws nothing: no row and no padding.
    if (name.isBlank()) return
    // No background tint — inherits the Card's primaryContainer
    // colour. Only the text colour is set (onPrimaryContainer).
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.ventas_iam, name),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
internal fun SettingRow(
    label: String,
    value: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable comes before padding, so the whole padded row is the touch target. Rows without
    // onClick get no click handling at all.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, which pushes the value and chevron to the
        // right edge. A long label is cut with an ellipsis while the value keeps its width.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A null value leaves out the text completely, which is different from an empty string.
        if (value != null) {
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The chevron appears only when the row is clickable, so it shows that the row can be
        // tapped.
        if (onClick != null) {
            Text(
                text = "›",
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Whole numbers lose the decimal part, so 5.0 gives "5" while 2.5 stays "2.5". For -3.0 the
 * remainder is -0.0, which equals 0.0, so it gives "-3". NaN and infinities give a NaN remainder
 * and fall through to toString.
 */
internal fun formatRate(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
