/*
 * Builds the Other screen's list of setting rows separated by dividers, each with a label and an
 * optional current value. Every state passed in belongs to the caller. Most rows only set one of
 * those flags to true for the caller to act on. The drawer row instead saves the toggled setting
 * through SettingsStore and then updates its state.
 */
package com.ralleria.ventas.ui.other

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.ralleria.ventas.BuildConfig
import com.ralleria.ventas.R
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.print.PrinterDispatch

// Settings rows shown inside the Other screen's card.
@Composable
internal fun ColumnScope.OtherScreenContent(
    printerBindOpen: MutableState<Boolean>,
    hasLogo: MutableState<Boolean>,
    logoOpen: MutableState<Boolean>,
    openDrawer: MutableState<Boolean>,
    reportTop: MutableState<Int>,
    reportTopOpen: MutableState<Boolean>,
    confirmRescan: MutableState<Boolean>,
    updateOpen: MutableState<Boolean>
) {
    Column {
        IdentityRow(PairingStore.terminalName())
        HorizontalDivider()
        // When printerSummary returns null for the saved target, the row shows the unset-printer
        // text instead.
        SettingRow(
            stringResource(R.string.other_printer),
            printerSummary(PrinterDispatch.savedTarget()) ?: stringResource(R.string.other_printer_unset)
        ) { printerBindOpen.value = true }
        HorizontalDivider()
        SettingRow(
            stringResource(R.string.other_printer_logo),
            if (hasLogo.value) stringResource(R.string.other_logo_set) else stringResource(R.string.other_logo_unset)
        ) { logoOpen.value = true }
        HorizontalDivider()
        SettingRow(
            stringResource(R.string.other_printer_drawer),
            if (openDrawer.value) stringResource(R.string.other_printer_drawer_on)
            else stringResource(R.string.other_printer_drawer_off)
        ) {
            // The new value is saved before the state changes, so if saving throws, the row keeps
            // showing the old value.
            val next = !openDrawer.value
            SettingsStore.setOpenDrawerOnPrint(next)
            openDrawer.value = next
        }
        HorizontalDivider()
        // Shows the stored number as plain digits, so a value of 10 shows as "10".
        SettingRow(
            stringResource(R.string.other_report_top),
            reportTop.value.toString()
        ) { reportTopOpen.value = true }

        HorizontalDivider()
        // Passes null as the value, so this row carries only its label.
        SettingRow(stringResource(R.string.ventas_repair), null) { confirmRescan.value = true }

        HorizontalDivider()
        // Shows the app's build version as this row's value.
        SettingRow(stringResource(R.string.update_check), BuildConfig.VERSION_NAME) {
            updateOpen.value = true
        }
    }
}
