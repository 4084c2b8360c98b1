/*
 * Shows one sale fetched from the remote repository, and lets the user return it with a password,
 * preview its receipt or print it on a thermal printer. SaleDetailScreen holds every piece of UI
 * state as a remembered MutableState holder. It passes the holders themselves to
 * SaleDetailScreenBody and to the top-level tap handlers, which write results back from coroutines
 * started in the screen's scope. load fills the sale and terminal names, onPreviewTap fetches
 * company and payments before ReceiptPreviewDialog opens, and onPrintTap either opens the bind
 * dialog or checks the company and calls doPrint, which builds the receipt off the main thread and
 * sends it through PrinterDispatch. In each of these paths an UnauthorizedException calls
 * onConnectionLost instead of setting an error text.
 */
package com.ralleria.ventas.ui.sales

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.ralleria.ventas.R
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.ReturnRejectedException
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.UnauthorizedException
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.net.ErrorCodes
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.PrinterDispatch
import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.print.RcLine
import com.ralleria.ventas.print.ReceiptLogo
import com.ralleria.ventas.ui.PasswordDialog
import com.ralleria.ventas.ui.PrinterBindDialog
import com.ralleria.ventas.ui.ConfirmDialog
import com.ralleria.ventas.ui.ScreenTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Monospace para que las columnas del recibo queden alineadas.
internal val ReceiptTextStyle = TextStyle(fontFamily = FontFamily.Monospace, letterSpacing = 0.sp)

@Composable
fun SaleDetailScreen(saleId: Long, onBack: () -> Unit, onConnectionLost: () -> Unit) {
    // Sale plus its items. It is null until the first load succeeds, and a failed reload leaves
    // the previous value in place because load only sets it on success. The holder is kept next to
    // the delegated var so helpers outside this composable can read and write the same state.
    val detailState = remember { mutableStateOf<Pair<SaleEntity, List<SaleItemEntity>>?>(null) }
    var detail by detailState
    val terminalsState = remember { mutableStateOf(emptyMap<Long, String>()) }
    var terminals by terminalsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val showReturnPasswordState = remember { mutableStateOf(false) }
    var showReturnPassword by showReturnPasswordState

    // — impresión térmica —
    val scope = rememberCoroutineScope()
    val showNoCompanyState = remember { mutableStateOf(false) }
    var showNoCompany by showNoCompanyState
    val printerBindOpenState = remember { mutableStateOf(false) }
    var printerBindOpen by printerBindOpenState
    val printMessageState = remember { mutableStateOf("") }
    var printMessage by printMessageState
    val printErrorState = remember { mutableStateOf(false) }
    var printError by printErrorState
    val printingState = remember { mutableStateOf(false) }
    var printing by printingState
    // This is read on every recomposition, not remembered, so a newly bound printer is picked up.
    // A null value makes onPrintTap open the bind dialog instead of printing.
    val selected = PrinterDispatch.savedTarget()

    // — vista previa (modal de recibo) —
    val showPreviewState = remember { mutableStateOf(false) }
    var showPreview by showPreviewState
    val previewLoadingState = remember { mutableStateOf(false) }
    var previewLoading by previewLoadingState
    val previewErrorState = remember { mutableStateOf("") }
    var previewError by previewErrorState
    // Seeded once from the saved printer's paper, or MM80 when none is saved. Later changes to the
    // saved target do not reset it; only the preview dialog's selector changes it.
    var previewPaper by remember { mutableStateOf(selected?.paper ?: NetworkPrinter.PaperWidth.MM80) }
    val previewCompanyState = remember { mutableStateOf<CompanyEntity?>(null) }
    var previewCompany by previewCompanyState
    val previewPaymentsState = remember { mutableStateOf<List<SalePaymentEntity>>(emptyList()) }
    var previewPayments by previewPaymentsState

    // Keyed on saleId, so a different id cancels the running load and starts a new one.
    LaunchedEffect(saleId) { load(saleId, onConnectionLost, { loading = it }, { error = it }, { detail = it }, { terminals = it }) }

    // The body receives the state holders rather than values so that its buttons can call
    // onPreviewTap and onPrintTap. Its result is invoked with the scaffold padding p.
    Scaffold(
        topBar = { ScreenTopBar(stringResource(R.string.sale_detail_title), onBack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { p ->
        SaleDetailScreenBody(
            loadingState, errorState, detailState, scope, onConnectionLost, selected, terminalsState, printingState,
            previewLoadingState, previewErrorState, previewCompanyState, previewPaymentsState, showPreviewState,
            printerBindOpenState, showNoCompanyState, printMessageState, printErrorState, showReturnPasswordState,
        )(p)
    }

    if (printerBindOpen) {
        // After a printer is bound, printing starts right away with the new target t. This path
        // calls doPrint directly, without the company-name check that onPrintTap runs first.
        PrinterBindDialog(
            onBound = { t -> printerBindOpen = false; doPrint(t, scope, onConnectionLost, detailState, printingState, printMessageState, printErrorState) },
            onDismiss = { printerBindOpen = false }
        )
    }
    if (showNoCompany) {
        // Shown when onPrintTap finds no company or a company whose name is blank; dismissing
        // clears the flag.
        ConfirmDialog(
            title = stringResource(R.string.dash_no_company_title),
            text = stringResource(R.string.sale_no_company_text),
            confirmLabel = stringResource(R.string.common_ok),
            onConfirm = {},
            onDismiss = { showNoCompany = false }
        )
    }

    if (showReturnPassword) {
        val prompt = stringResource(R.string.sale_enter_password)
        // onConfirm suspends, since it can call the suspend load. It yields null when the case is
        // handled and otherwise the message text handed back to PasswordDialog.
        PasswordDialog(
            title = prompt,
            passwordLabel = R.string.common_password,
            onConfirm = { pw ->
                try {
                    RemoteRepository.returnSale(saleId, pw)
                    // A successful return leaves the screen; the dialog flag is not cleared here.
                    onBack()
                    null
                } catch (e: ReturnRejectedException) {
                    // Ya fue devuelta: se refresca el detalle para que el usuario vea la marca.
                    if (e.errorCode == ErrorCodes.ALREADY_RETURNED) {
                        // An already-returned sale reloads the detail so the returned mark
                        // appears, and yields null so no error text is shown. Any other rejection
                        // code yields the exception's own message.
                        load(saleId, onConnectionLost, { loading = it }, { error = it }, { detail = it }, { terminals = it })
                        null
                    } else {
                        e.message
                    }
                } catch (_: UnauthorizedException) {
                    // An expired session hands control to the caller and shows no message in the
                    // dialog.
                    onConnectionLost(); null
                } catch (e: Exception) {
                    // Falls back to the generic return-failed text when the exception carries no
                    // message.
                    e.message ?: AppRes.get(R.string.sale_return_failed)
                }
            },
            onDismiss = { showReturnPassword = false }
        )
    }

    // Modal de vista previa del recibo (no imprime).
    val previewPair = detail
    // Both the flag and a loaded detail are needed. detail is copied into a local val so the null
    // check allows the destructuring below.
    if (showPreview && previewPair != null) {
        val (ps, pi) = previewPair
        ReceiptPreviewDialog(
            sale = ps, items = pi,
            company = previewCompany, payments = previewPayments,
            paper = previewPaper, onPaperChange = { previewPaper = it },
            onDismiss = { showPreview = false }
        )
    }
}

/**
 * Loads the sale and the terminal names into the screen's state through setter callbacks, so that
 * both SaleDetailScreen's effect and the return dialog can reuse it.
 */
private suspend fun load(
    saleId: Long,
    onConnectionLost: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setDetail: (Pair<SaleEntity, List<SaleItemEntity>>?) -> Unit,
    setTerminals: (Map<Long, String>) -> Unit
) {
    // Clears any earlier error before the new attempt, so a successful reload hides the old
    // message.
    setLoading(true); setError("")
    try {
        // The detail is set before terminals are fetched. If the terminal call fails, the sale
        // still shows alongside the error text.
        setDetail(RemoteRepository.saleDetail(saleId))
        // Maps terminal id to name; if two terminals share an id, associate keeps the last one.
        setTerminals(RemoteRepository.terminals().associate { it.id to it.name })
    } catch (_: UnauthorizedException) {
        onConnectionLost()
    } catch (e: Exception) {
        // Any other failure becomes visible text, with the generic load-failed string when the
        // message is null.
        setError(e.message ?: AppRes.get(R.string.common_load_failed))
    } finally {
        // Runs on every outcome, including the unauthorized case, so the spinner never stays on.
        setLoading(false)
    }
}

/**
 * Label and value each take half the row width through equal weights. Both are cut to one line
 * with an ellipsis, the label dimmed to 60% alpha and the value aligned to the right edge.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Vista previa del recibo de una venta, con las líneas de [NetworkPrinter.receiptPreviewLines]. */
@Composable
private fun ReceiptPreviewDialog(
    sale: SaleEntity,
    items: List<SaleItemEntity>,
    company: CompanyEntity?,
    payments: List<SalePaymentEntity>,
    paper: NetworkPrinter.PaperWidth,
    onPaperChange: (NetworkPrinter.PaperWidth) -> Unit,
    onDismiss: () -> Unit
) {
    // Recomputed on each recomposition from the current paper, so switching width immediately
    // reflows the lines.
    val lines: List<RcLine> = NetworkPrinter.receiptPreviewLines(company, sale, items, payments, paper)
    val ctx = LocalContext.current
    // El logo se carga fuera del hilo de UI.
    val logo = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on paper because the logo bitmap depends on the width. The previous bitmap stays shown
    // until the new one is loaded on the IO dispatcher.
    LaunchedEffect(paper) {
        logo.value = withContext(Dispatchers.IO) { loadLogo(ctx, paper) }
    }
    val accent = MaterialTheme.colorScheme.primary
    val onMuted = MaterialTheme.colorScheme.onSurfaceVariant
    // For MM80 the platform default width is turned off and an 8dp horizontal margin is added,
    // giving the wider receipt more room; MM58 keeps the platform dialog width.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        modifier = if (paper == NetworkPrinter.PaperWidth.MM80) Modifier.padding(horizontal = 8.dp) else Modifier,
        title = { Text(stringResource(R.string.sale_receipt_preview)) },
        text = {
            Column {
                // Paper selector: the active width is drawn bold in the primary color and the
                // other muted. Tapping only reports the choice through onPaperChange.
                Row(modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = { onPaperChange(NetworkPrinter.PaperWidth.MM80) }, modifier = Modifier.weight(1f)) {
                        Text("80mm", fontWeight = if (paper == NetworkPrinter.PaperWidth.MM80) FontWeight.Bold else FontWeight.Normal,
                            color = if (paper == NetworkPrinter.PaperWidth.MM80) accent else onMuted)
                    }
                    TextButton(onClick = { onPaperChange(NetworkPrinter.PaperWidth.MM58) }, modifier = Modifier.weight(1f)) {
                        Text("58mm", fontWeight = if (paper == NetworkPrinter.PaperWidth.MM58) FontWeight.Bold else FontWeight.Normal,
                            color = if (paper == NetworkPrinter.PaperWidth.MM58) accent else onMuted)
                    }
                }
                // Cuerpo del "recibo": fondo claro + tinta negra (como el papel térmico).
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F6F1))) {
                    BoxWithConstraints(Modifier.fillMaxWidth().padding(8.dp)) {
                        with(ReceiptPreviewContent(paper, lines, logo)) { Content() }
                    }
                }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = paper != NetworkPrinter.PaperWidth.MM80)
    )
}

// Arma el recibo con empresa y pagos actuales y lo manda al destino elegido.
internal fun doPrint(
    t: PrinterTarget,
    scope: CoroutineScope,
    onConnectionLost: () -> Unit,
    detail: MutableState<Pair<SaleEntity, List<SaleItemEntity>>?>,
    printing: MutableState<Boolean>,
    printMessage: MutableState<String>,
    printError: MutableState<Boolean>,
) {
    // With no loaded detail, nothing happens and printing stays false.
    val d = detail.value ?: return
    // Set before launching so the UI shows the busy state at once; the finally block clears it.
    printing.value = true
    scope.launch {
        try {
            // Company and payments are fetched fresh for every print rather than taken from the
            // preview state.
            val c = RemoteRepository.company()
            val payments = RemoteRepository.salePayments(d.first.id)
            // Receipt building runs on the IO dispatcher. It also receives the setting that
            // decides whether the receipt asks the cash drawer to open.
            val receipt = withContext(Dispatchers.IO) {
                NetworkPrinter.buildReceipt(c, d.first, d.second, payments, t.paper, SettingsStore.openDrawerOnPrint())
            }
            // A failed Result is reported with its exception message, or an empty string when
            // there is none. printError mirrors the failure so the message can be styled as an
            // error.
            val result = PrinterDispatch.print(t, receipt)
            printMessage.value = if (result.isSuccess) AppRes.get(R.string.dash_print_done)
            else AppRes.get(R.string.dash_print_failed, result.exceptionOrNull()?.message ?: "")
            printError.value = result.isFailure
        } catch (_: UnauthorizedException) {
            onConnectionLost()
        } catch (e: Exception) {
            // Exceptions thrown outside the Result, such as from the fetches or from building,
            // reuse the same print-failed text.
            printMessage.value = AppRes.get(R.string.dash_print_failed, e.message ?: "")
            printError.value = true
        } finally {
            printing.value = false
        }
    }
}

/** Loads the company and the payments, then opens the receipt preview. */
internal fun onPreviewTap(
    scope: CoroutineScope,
    previewLoading: MutableState<Boolean>,
    detail: MutableState<Pair<SaleEntity, List<SaleItemEntity>>?>,
    previewError: MutableState<String>,
    onConnectionLost: () -> Unit,
    previewCompany: MutableState<CompanyEntity?>,
    previewPayments: MutableState<List<SalePaymentEntity>>,
    showPreview: MutableState<Boolean>,
) {
    // Ignores taps while a preview fetch is still running, so at most one runs at a time.
    if (previewLoading.value) return
    val d = detail.value ?: return
    previewLoading.value = true
    // Clears the previous preview error before retrying.
    previewError.value = ""
    scope.launch {
        try {
            val c = RemoteRepository.company()
            val pays = RemoteRepository.salePayments(d.first.id)
            previewCompany.value = c
            previewPayments.value = pays
            // The dialog opens only after both fetches succeed. Company and payments are assigned
            // first, so the first frame of the dialog already has them.
            showPreview.value = true
        } catch (expired: UnauthorizedException) { onConnectionLost() }
        catch (e: Exception) { previewError.value = e.message ?: AppRes.get(R.string.sale_preview_failed) }
        finally { previewLoading.value = false }
    }
}

/** Prints on the saved printer, or binds one first; a company without a name shows the notice. */
internal fun onPrintTap(
    target: PrinterTarget?,
    scope: CoroutineScope,
    printerBindOpen: MutableState<Boolean>,
    onConnectionLost: () -> Unit,
    showNoCompany: MutableState<Boolean>,
    detail: MutableState<Pair<SaleEntity, List<SaleItemEntity>>?>,
    printing: MutableState<Boolean>,
    printMessage: MutableState<String>,
    printError: MutableState<Boolean>,
) {
    // With no saved printer, the bind dialog opens; its onBound callback then prints with the new
    // target.
    if (target == null) printerBindOpen.value = true
    else {
        // Verifica que haya empresa configurada antes de imprimir.
        scope.launch {
            try {
                val c = RemoteRepository.company()
                // Printing needs a company with a non-blank name. doPrint launches its own
                // coroutine in the same scope, so this check coroutine ends right after calling
                // it.
                if (c != null && c.name.isNotBlank()) doPrint(target, scope, onConnectionLost, detail, printing, printMessage, printError) else showNoCompany.value = true
            } catch (expired: UnauthorizedException) { onConnectionLost() }
            catch (e: Exception) {
                // A failed company lookup is shown as a print failure, with the same text and
                // error flag that doPrint uses.
                printMessage.value = AppRes.get(R.string.dash_print_failed, e.message ?: "")
                printError.value = true
            }
        }
    }
}

/** The stored receipt logo as it prints on [paper]; null without a logo. */
private fun loadLogo(ctx: Context, paper: NetworkPrinter.PaperWidth): ImageBitmap? =
    ReceiptLogo.monoBitmap(ctx, paper, SettingsStore.logoInvert(), SettingsStore.logoSizeMm())?.asImageBitmap()
