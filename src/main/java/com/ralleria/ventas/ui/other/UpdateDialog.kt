package com.ralleria.ventas.ui.other

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.BuildConfig
import com.ralleria.ventas.R
import com.ralleria.ventas.data.AppUpdate
import com.ralleria.ventas.data.UpdateInfo
import com.ralleria.ventas.data.isNewer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Diálogo de actualización: comprueba, descarga e instala la versión más reciente.
 */
@Composable
fun UpdateDialog(known: UpdateInfo?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Código de versión instalada.
    val current = BuildConfig.VERSION_CODE

    // Start at AVAILABLE when the caller already supplies update info, skipping the network check;
    // otherwise start at CHECKING. Because the state is remembered, a later change to known does
    // not reset it.
    var phase by remember { mutableStateOf(if (known != null) Phase.AVAILABLE else Phase.CHECKING) }
    var info by remember { mutableStateOf(known) }
    // Holds the download progress from 0 to 100; the bar divides it by 100f, so 45 draws as 0.45.
    var percent by remember { mutableStateOf(0) }

    // Si el diálogo se abre sin info conocida, comprueba la versión más reciente.
    LaunchedEffect(Unit) {
        // Runs once when the dialog enters composition. The check launches in the remembered
        // scope, so it belongs to that scope rather than to this effect's coroutine.
        if (known == null) checkForUpdate(scope, { phase = it }, current) { info = it }
    }

    // Back presses and outside taps are ignored while DOWNLOADING, so the dialog cannot close in
    // the middle of a download.
    AlertDialog(
        onDismissRequest = { if (phase != Phase.DOWNLOADING) onDismiss() },
        title = { Text(stringResource(R.string.update_check)) },
        text = {
            when (phase) {
                Phase.CHECKING -> Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
                }
                Phase.LATEST -> Text(stringResource(R.string.update_latest))
                Phase.AVAILABLE -> Column {
                    // Falls back to an empty version name when info is null.
                    Text(stringResource(R.string.update_available, info?.versionName ?: ""))
                    // The note and its spacer appear only when the note has visible text.
                    info?.note?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Phase.DOWNLOADING -> Column {
                    Text(stringResource(R.string.update_downloading))
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("$percent%", style = MaterialTheme.typography.bodySmall)
                }
                Phase.NEED_PERMISSION -> Text(stringResource(R.string.update_need_permission))
                Phase.FAILED -> Text(stringResource(R.string.update_failed))
            }
        },
        confirmButton = {
            when (phase) {
                Phase.AVAILABLE -> TextButton(
                    onClick = { startDownload(context, scope, { phase = it }, { percent = it }) {
                        onDismiss()
                    } },
                ) { Text(stringResource(R.string.update_now)) }
                // In these phases the only action is closing. After granting permission, the user
                // has to reopen the dialog to download.
                Phase.LATEST, Phase.NEED_PERMISSION ->
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
                Phase.FAILED -> TextButton(
                    onClick = { checkForUpdate(scope, { phase = it }, current) { info = it } },
                ) { Text(stringResource(R.string.update_retry)) }
                else -> {}
            }
        },
        dismissButton = {
            when (phase) {
                Phase.AVAILABLE -> TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.update_later))
                }
                // Continue closes the dialog and leaves the failed state as it is.
                Phase.FAILED -> TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_continue))
                }
                else -> {}
            }
        },
    )
}

/**
 * Switches to CHECKING immediately, then fetches in the background. The result is stored even when
 * it is null. A null result maps to FAILED, a version newer than the installed code maps to
 * AVAILABLE, and anything else maps to LATEST.
 */
private fun checkForUpdate(
    scope: CoroutineScope,
    setPhase: (Phase) -> Unit,
    current: Int,
    setInfo: (UpdateInfo?) -> Unit,
) {
    setPhase(Phase.CHECKING)
    scope.launch {
        val found = AppUpdate.fetchLatest()
        setInfo(found)
        setPhase(
            when {
                found == null -> Phase.FAILED
                isNewer(found, current) -> Phase.AVAILABLE
                else -> Phase.LATEST
            },
        )
    }
}

private fun startDownload(
    context: Context,
    scope: CoroutineScope,
    setPhase: (Phase) -> Unit,
    setPercent: (Int) -> Unit,
    onDone: () -> Unit,
) {
    // When install permission is missing, the permission intent is opened and the phase moves to
    // NEED_PERMISSION. The function then returns without downloading.
    if (AppUpdate.needsInstallPermission(context)) {
        context.startActivity(AppUpdate.installPermissionIntent(context)); setPhase(Phase.NEED_PERMISSION)
        return
    }
    // Clearing the percentage before entering DOWNLOADING keeps an earlier attempt's value from
    // showing.
    setPercent(0)
    setPhase(Phase.DOWNLOADING)
    scope.launch {
        // Each progress value from the download goes straight into the dialog's state. Any
        // exception thrown by the download turns into the FAILED phase.
        runCatching { AppUpdate.downloadApk(context) { setPercent(it) } }
            .onSuccess { apk ->
                runCatching { context.startActivity(AppUpdate.installIntent(context, apk)) }
                // An error while starting the install activity is swallowed, so the dialog still
                // closes even if the installer never opens.
                onDone()
            }
            .onFailure { setPhase(Phase.FAILED) }
    }
}
