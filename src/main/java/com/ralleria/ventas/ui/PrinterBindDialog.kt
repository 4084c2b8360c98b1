/*
 * Builds the dialog in which the user picks a receipt printer, either a paired Bluetooth device or
 * a network address, together with a paper width. The state is seeded once from the saved target
 * and from SettingsStore. A LaunchedEffect keyed on the connection type asks for BLUETOOTH_CONNECT
 * when needed, and the bonded-device list is recomputed from the type and the permission flag. The
 * network branch saves through the OK button, while the Bluetooth branch saves when a device row
 * is tapped. Both paths then re-read PrinterDispatch.savedTarget() before calling onBound and
 * closing.
 */
package com.ralleria.ventas.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ralleria.ventas.R
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.print.BluetoothPrinter
import com.ralleria.ventas.print.NetworkPrinterScanner
import com.ralleria.ventas.print.PrinterDispatch
import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.print.PrinterType
import com.ralleria.ventas.print.initialNetworkAddress
import com.ralleria.ventas.print.needsBluetoothPermission
import kotlinx.coroutines.launch

/**
 * Printer binding dialog: connection-type chips and paper-width chips, then
 * either a Bluetooth paired-device list or a network IP/port form with a LAN
 * scan. The choice is persisted via [SettingsStore.setBluetoothPrinter] /
 * [SettingsStore.setNetworkPrinter]; [onBound] receives the saved target.
 */
@Composable
fun PrinterBindDialog(
    onBound: (PrinterTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once for the dialog's lifetime. When nothing is saved, the type falls back to NETWORK
    // and the address comes from initialNetworkAddress(null).
    val existing = remember { PrinterDispatch.savedTarget() }
    var type by remember { mutableStateOf(existing?.type ?: PrinterType.NETWORK) }
    var ip by remember { mutableStateOf(initialNetworkAddress(existing)) }
    // The port is held as text so the field can show partial or invalid input. It is parsed only
    // when validating and saving.
    var port by remember { mutableStateOf(SettingsStore.printerPort().toString()) }
    var paper by remember { mutableStateOf(SettingsStore.printerPaper()) }
    // A scan's progress is tracked by three values: scanning while it runs, scanDone after it
    // completes, and found with its results.
    var scanning by remember { mutableStateOf(false) }
    var scanDone by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf(emptyList<NetworkPrinterScanner.Device>()) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var btPermissionGranted by remember {
        // The flag starts as the negation of needsBluetoothPermission, given the SDK level and
        // whether BLUETOOTH_CONNECT is currently granted.
        mutableStateOf(!needsBluetoothPermission(Build.VERSION.SDK_INT, ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
    }
    // The user's answer overwrites the flag, so a denial sets it to false and the permission
    // message is shown.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        btPermissionGranted = granted
    }
    // This re-runs on every type change, and also on first composition when the saved type is
    // BLUETOOTH. Switching away and back after a denial asks again.
    LaunchedEffect(type) {
        if (type == PrinterType.BLUETOOTH && !btPermissionGranted) permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // Keyed on both values, so granting the permission reloads the list.
    // BluetoothPrinter.bondedDevices() is called only once the permission flag is true.
    val bonded = remember(type, btPermissionGranted) {
        if (type != PrinterType.BLUETOOTH || !btPermissionGranted) emptyList() else BluetoothPrinter.bondedDevices()
    }
    // The port falls back to 9100 when it does not parse. The target is re-read from
    // PrinterDispatch rather than built here, and onBound is skipped if the read returns null;
    // onDismiss runs either way.
    val confirm = {
        SettingsStore.setNetworkPrinter(ip.trim(), port.toIntOrNull() ?: 9100, ip.trim(), paper)
        PrinterDispatch.savedTarget()?.let(onBound)
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (type == PrinterType.NETWORK) {
                // The button is enabled only when the trimmed IP is non-blank and the port parses
                // into 1..65535. For example, "0", "70000" and "abc" all disable it.
                TextButton(
                    onClick = confirm,
                    enabled = ip.trim().isNotBlank() && (port.toIntOrNull() ?: 0) in 1..65535,
                ) { Text(stringResource(R.string.common_ok)) }
            } else {
                // In Bluetooth mode nothing is saved from this button; binding happens by tapping
                // a device row, and there is no separate cancel button.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
            }
        },
        dismissButton = if (type == PrinterType.NETWORK) {
            { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
        } else null,
        title = { Text(stringResource(R.string.other_bind_printer)) },
        text = {
            Column {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                    // Switching the type through these chips triggers the permission effect and
                    // the bonded-list recomputation above.
                    FilterChip(selected = type == PrinterType.BLUETOOTH, onClick = { type = PrinterType.BLUETOOTH }, label = { Text(stringResource(R.string.other_printer_type_bluetooth)) }, colors = appFilterChipColors())
                    FilterChip(selected = type == PrinterType.NETWORK, onClick = { type = PrinterType.NETWORK }, label = { Text(stringResource(R.string.other_printer_type_network)) }, colors = appFilterChipColors())
                }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.other_printer_paper), style = MaterialTheme.typography.labelLarge)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                    // Widths are compared as strings with the value from
                    // SettingsStore.printerPaper(), so a stored value other than "80" or "58"
                    // leaves neither chip selected.
                    listOf("80", "58").forEach { w ->
                        FilterChip(selected = paper == w, onClick = { paper = w }, label = { Text("${w}mm") }, colors = appFilterChipColors())
                    }
                }
                Spacer(Modifier.height(12.dp))
                if (type == PrinterType.BLUETOOTH) {
                    // The permission message takes priority over the empty-list message, since the
                    // list is forced empty without permission.
                    if (!btPermissionGranted) {
                        Text(
                            stringResource(R.string.other_bluetooth_permission_required),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (bonded.isEmpty()) {
                        Text(
                            stringResource(R.string.common_no_paired_printer),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // Each row saves the device's address and name with the currently selected
                        // paper width, then follows the same re-read, onBound and dismiss steps as
                        // the network confirm.
                        bonded.forEach { d ->
                            TextButton(onClick = {
                                SettingsStore.setBluetoothPrinter(d.address, d.name, paper)
                                PrinterDispatch.savedTarget()?.let(onBound)
                                onDismiss()
                            }, modifier = Modifier.fillMaxWidth()) { Text(d.name) }
                        }
                    }
                } else {
                    // Clicking clears the previous results and flags before the coroutine starts.
                    // The button is disabled while scanning, so scans cannot overlap. The scope
                    // belongs to this composition, so closing the dialog cancels a running scan.
                    OutlinedButton(
                        onClick = {
                            scanning = true; scanDone = false; found = emptyList()
                            scope.launch { found = NetworkPrinterScanner.discover(); scanning = false; scanDone = true }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !scanning,
                    ) { Text(if (scanning) stringResource(R.string.other_searching) else stringResource(R.string.other_auto_search)) }
                    // The list shows what the finished scan found; "not found" shows only after a
                    // scan completes with none.
                    if (found.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.other_found_count, found.size), style = MaterialTheme.typography.bodySmall)
                        // Tapping a result only fills the IP and port fields; nothing is saved
                        // until OK is pressed.
                        found.forEach { d ->
                            TextButton(onClick = { ip = d.ip; port = d.port.toString() }, modifier = Modifier.fillMaxWidth()) { Text("${d.ip}:${d.port}") }
                        }
                    } else if (scanDone && !scanning) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.other_not_found),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.other_or_manual_ip), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    // Any text is accepted here; validity is enforced only by the OK button's
                    // enabled rule.
                    OutlinedTextField(value = ip, onValueChange = { ip = it }, label = { Text(stringResource(R.string.other_printer_ip)) }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // The number keyboard is just an input hint. Non-numeric text can still
                    // arrive, and it disables OK because the port fails to parse.
                    OutlinedTextField(value = port, onValueChange = { port = it }, label = { Text(stringResource(R.string.other_printer_port)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
            }
        },
    )
}
