/*
 * A dialog lets the user preview, set, replace and remove the receipt logo, and pick its printed
 * size and inversion. The invert and size state starts from SettingsStore, and each change is
 * written back there. A LaunchedEffect keyed on hasLogo, invert, size and a version counter
 * re-renders the preview bitmap on the IO dispatcher. Storing a picked image or the app icon also
 * runs on IO and reports through onStored, which either flags a failure or tells the caller a logo
 * exists and bumps version. Removing clears ReceiptLogo, reports false and bumps version too.
 */
package com.ralleria.ventas.ui.other

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.ReceiptLogo
import com.ralleria.ventas.ui.appFilterChipColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Preview + upload/replace/clear of the receipt logo, rendered at `printerPaper` width. */
@Composable
fun LogoDialog(
    hasLogo: Boolean,
    onHasLogoChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a store still running when the dialog leaves
    // composition is cancelled, and onStored is then never called.
    val scope = rememberCoroutineScope()
    // The preview must match the paper currently selected.
    val paper = if (SettingsStore.printerPaper() == "58") NetworkPrinter.PaperWidth.MM58
    else NetworkPrinter.PaperWidth.MM80

    // Seeded once by remember, so changes made to SettingsStore from elsewhere while the dialog is
    // shown are not picked up. The chip and toggle handlers write both the store and this state.
    var invert by remember { mutableStateOf(SettingsStore.logoInvert()) }
    var sizeMm by remember { mutableStateOf(SettingsStore.logoSizeMm()) }
    // Stays null until the first decode finishes, and becomes null again when no logo is stored.
    // The preview box shows the unset text in both cases.
    var previewBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    // Set only by onStored, as the negation of its result, and reset by the remove button. A later
    // successful store therefore hides the error text again.
    var failed by remember { mutableStateOf(false) }
    // Bump to re-decode the preview after the stored image changes.
    var version by remember { mutableStateOf(0) }

    // A failed store leaves hasLogo as it was. A successful one bumps version because replacing an
    // existing logo keeps hasLogo true. Without the bump no effect key would change, and the
    // preview would keep showing the old image.
    val onStored: (Boolean) -> Unit = { ok ->
        failed = !ok
        if (ok) { onHasLogoChange(true); version++ }
    }

    // The result is null when the user cancels the picker. In that case nothing is stored and
    // failed keeps its value.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) scope.launch { storePickedLogo(onStored, context, uri) }
    }

    // Any key change cancels a running decode and starts a new one. paper is not a key: it is
    // taken from the composition in which the effect last started.
    LaunchedEffect(hasLogo, invert, sizeMm, version) {
        // buildLogoPreview runs on Dispatchers.IO so rendering the stored image does not block the
        // main thread. A null result clears the preview.
        previewBitmap = withContext(Dispatchers.IO) {
            buildLogoPreview(context, paper, invert, sizeMm)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.other_printer_logo)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The white background with a thin outline shows the logo as it would sit on the
                // paper.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                        .background(Color.White)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Copied to a local so the delegated state can be smart-cast after the null
                    // check.
                    val bmp = previewBitmap
                    if (bmp != null) {
                        // aspectRatio keeps the bitmap's proportions at full width. For example, a
                        // 384 by 192 bitmap gives a ratio of 2, so it is drawn half as tall as it
                        // is wide.
                        Image(
                            bitmap = bmp,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(bmp.width.toFloat() / bmp.height.toFloat())
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.other_logo_unset),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.Center).padding(vertical = 24.dp)
                        )
                    }
                }

                // Shown only after a store reported failure.
                if (failed) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.common_load_failed),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }

                Spacer(Modifier.height(12.dp))
                // Always offered, with or without a stored logo, and it replaces any current logo
                // on success.
                OutlinedButton(
                    onClick = { scope.launch { storeDefaultLogo(onStored, context) } },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(defaultLogoActionLabel()) }

                Spacer(Modifier.height(8.dp))
                // ImageOnly limits the system picker to images. The result goes to the picker
                // callback above.
                OutlinedButton(
                    onClick = {
                        picker.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(logoActionLabel(hasLogo)) }

                // Size and inversion settings are shown only when a logo is stored.
                if (hasLogo) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.other_logo_size),
                        style = MaterialTheme.typography.labelLarge
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
                    ) {
                        // One chip per entry of LOGO_SIZE_MM. If the stored size matches no entry,
                        // no chip appears selected. A click saves the size first, then updates
                        // sizeMm, which re-keys the preview effect.
                        SettingsStore.LOGO_SIZE_MM.forEach { mm ->
                            FilterChip(
                                selected = sizeMm == mm,
                                onClick = {
                                    SettingsStore.setLogoSizeMm(mm)
                                    sizeMm = mm
                                },
                                label = { sizeChipLabel(mm) },
                                colors = appFilterChipColors()
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The whole row is toggleable, so tapping the text also flips the setting.
                    // Setting invert re-keys the preview effect.
                    Row(
                        Modifier.fillMaxWidth().toggleable(
                            value = invert,
                            role = Role.Checkbox,
                            onValueChange = {
                                SettingsStore.setLogoInvert(it)
                                invert = it
                            }
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange is null so the checkbox does not take the click itself,
                        // and the row's toggleable handles it once.
                        Checkbox(checked = invert, onCheckedChange = null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.other_logo_invert))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                if (hasLogo) {
                    // Clears the stored logo, tells the caller, and hides any earlier error.
                    // version is bumped so the preview re-runs even if the caller leaves hasLogo
                    // unchanged.
                    TextButton(onClick = {
                        ReceiptLogo.clear(context)
                        onHasLogoChange(false)
                        failed = false
                        version++
                    }) { Text(stringResource(R.string.other_logo_remove)) }
                }
                // Closing only calls onDismiss. Settings chosen here were already saved when they
                // changed.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
            }
        }
    )
}

/** Stores the picked image as the receipt logo and reports whether it worked. */
private suspend fun storePickedLogo(onStored: (Boolean) -> Unit, context: Context, uri: Uri) =
    onStored(withContext(Dispatchers.IO) { ReceiptLogo.saveFrom(context, uri) })

/** Stores the app icon as the receipt logo and reports whether it worked. */
private suspend fun storeDefaultLogo(onStored: (Boolean) -> Unit, context: Context) =
    onStored(withContext(Dispatchers.IO) { ReceiptLogo.saveFromAppIcon(context) })

/** The stored logo as it prints on [paper]; null without a logo. */
private fun buildLogoPreview(context: Context, paper: NetworkPrinter.PaperWidth, invert: Boolean, sizeMm: Int): ImageBitmap? =
    ReceiptLogo.monoBitmap(context, paper, invert, sizeMm)?.asImageBitmap()

/**
 * Label of the button that stores the app icon as the logo.
 */
@Composable
private fun defaultLogoActionLabel(): String = stringResource(R.string.other_logo_app)

/**
 * The picker button reads as change when a logo exists, and as pick otherwise.
 */
@Composable
private fun logoActionLabel(hasLogo: Boolean): String =
    stringResource(if (hasLogo) R.string.other_logo_change else R.string.other_logo_pick)

/**
 * The chip text is the size with its unit. For example, mm = 40 shows "40 mm".
 */
@Composable
private fun sizeChipLabel(mm: Int) = Text("$mm mm")
