/*
 * Two composables manage a terminal's link to a main app. PairScreen asks for camera permission,
 * scans a QR code and sends a pair request to the address in the code. The request carries a proof
 * built from the stored terminal id and token, and the new identity is saved before onPaired runs.
 * ConnectionGate loads bootstrap data and refreshes terminal config once per value of its attempt
 * counter, then passes the data to onConnected. PairScreen writes PairingStore and the gate's
 * repair button clears it; failures in both become on-screen text or a dialog.
 */
package com.ralleria.ventas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.TerminalConfig
import com.ralleria.ventas.data.TerminalQr
import com.ralleria.ventas.net.BootstrapDto
import com.ralleria.ventas.net.MainAppClient
import com.ralleria.ventas.net.pairProof
import com.ralleria.ventas.net.pairRequest
import com.ralleria.ventas.ui.scan.QrScannerDialog
import com.ralleria.ventas.ui.scan.rememberCameraPermission
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

@Composable
fun PairScreen(onPaired: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // scanning shows the scanner dialog, busy locks the button during a request, and an empty
    // error string means no message is drawn.
    var scanning by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // The button click runs this: scanning is set only once permission is granted, and a denial
    // turns into an error message.
    val openScanner = rememberCameraPermission(
        onGranted = { scanning = true },
        onDenied = { error = context.getString(R.string.ventas_pair_camera_needed) },
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.ventas_pair_hint))
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // Disabled while busy, so a second scan cannot start a second pair request while one is
        // still running.
        Button(onClick = openScanner, enabled = !busy) {
            Text(stringResource(if (busy) R.string.ventas_pairing else R.string.ventas_pair_title))
        }
    }

    // Both the scan callback and dismissal clear scanning, so the dialog closes after a single
    // result.
    if (scanning) {
        QrScannerDialog(
            onScanned = { text ->
                scanning = false
                val qr = TerminalQr.parse(text)
                if (qr == null) {
                    // A QR code that TerminalQr.parse cannot read sets an error and makes no
                    // network call.
                    error = context.getString(R.string.ventas_pair_bad_qr)
                } else {
                    busy = true
                    // Clears the message from any earlier attempt before the new request starts.
                    error = ""
                    scope.launch {
                        try {
                            // The proof is built from the previous pairing before save below
                            // overwrites the stored id and token.
                            val proof = pairProof(PairingStore.lastTerminalId(), PairingStore.lastToken())
                            val paired = MainAppClient.api(qr.ip, qr.port)
                                .pair(pairRequest(qr.code, proof))
                            // Nothing is stored unless pair returns, so a failed attempt keeps the
                            // earlier pairing.
                            PairingStore.save(qr.ip, qr.port, paired.terminalId, paired.name, paired.token)
                            onPaired()
                        } catch (_: HttpException) {
                            // An HTTP error response and any other exception show the failed
                            // message; only IOException shows the unreachable message.
                            error = context.getString(R.string.ventas_pair_failed)
                        } catch (_: IOException) {
                            error = context.getString(R.string.ventas_pair_unreachable)
                        } catch (_: Exception) {
                            error = context.getString(R.string.ventas_pair_failed)
                        } finally {
                            // Runs on success too, after onPaired has returned.
                            busy = false
                        }
                    }
                }
            },
            onDismiss = { scanning = false },
        )
    }
}

/**
 * Gate after pairing: loads the bootstrap data and refreshes the terminal config.
 * On failure it offers a retry, or clearing the pairing and going back to the
 * pairing screen.
 */
@Composable
fun ConnectionGate(onConnected: (BootstrapDto) -> Unit, onRepair: () -> Unit) {
    // Retry increments attempt, which restarts the LaunchedEffect below with fresh state.
    var attempt by remember { mutableStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(true) }

    LaunchedEffect(attempt) {
        connecting = true
        failed = false
        try {
            val b = MainAppClient.api().bootstrap()
            // Runs only after bootstrap succeeds; if either call throws, onConnected is skipped.
            TerminalConfig.refresh()
            onConnected(b)
        } catch (_: Exception) {
            failed = true
        }
        connecting = false
    }

    // After a success neither branch draws anything, since connecting and failed are both false.
    if (connecting) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (failed) {
        // The empty onDismissRequest keeps the dialog open until the user picks retry or repair;
        // repair clears the stored pairing first.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.common_retry)) }
            },
            dismissButton = {
                TextButton(onClick = { PairingStore.clear(); onRepair() }) {
                    Text(stringResource(R.string.ventas_repair))
                }
            },
            title = { Text(stringResource(R.string.ventas_connect_failed_title)) },
            text = { Text(stringResource(R.string.ventas_connect_failed)) },
        )
    }
}
