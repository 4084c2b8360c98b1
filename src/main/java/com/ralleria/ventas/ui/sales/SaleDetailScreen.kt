package com.ralleria.ventas.ui.sales

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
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
import com.ralleria.ventas.data.UnauthorizedException
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.PrinterDispatch
import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.print.RcLine
import com.ralleria.ventas.ui.PasswordDialog
import com.ralleria.ventas.ui.PrinterBindDialog
import com.ralleria.ventas.ui.ConfirmDialog
import com.ralleria.ventas.ui.ScreenTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Monospace para que las columnas del recibo queden alineadas.
private val ReceiptTextStyle = TextStyle(fontFamily = FontFamily.Monospace, letterSpacing = 0.sp)

@Composable
fun SaleDetailScreen(saleId: Long, onBack: () -> Unit, onConnectionLost: () -> Unit) {
    var detail by remember { mutableStateOf<Pair<SaleEntity, List<SaleItemEntity>>?>(null) }
    var terminals by remember { mutableStateOf(emptyMap<Long, String>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var showReturnPassword by remember { mutableStateOf(false) }

    // — impresión térmica —
    val scope = rememberCoroutineScope()
    var showNoCompany by remember { mutableStateOf(false) }
    var printerBindOpen by remember { mutableStateOf(false) }
    var printMessage by remember { mutableStateOf("") }
    var printError by remember { mutableStateOf(false) }
    var printing by remember { mutableStateOf(false) }
    // Read on every recomposition rather than remembered, so a target saved by the bind dialog is
    // picked up on the next recomposition.
    val selected = PrinterDispatch.savedTarget()

    // — vista previa (modal de recibo) —
    var showPreview by remember { mutableStateOf(false) }
    var previewLoading by remember { mutableStateOf(false) }
    var previewError by remember { mutableStateOf("") }
    // Only the initial value comes from the saved target (falling back to 80mm). Later paper
    // changes in the preview stay local and do not alter the saved target.
    var previewPaper by remember { mutableStateOf(selected?.paper ?: NetworkPrinter.PaperWidth.MM80) }
    var previewCompany by remember { mutableStateOf<CompanyEntity?>(null) }
    var previewPayments by remember { mutableStateOf<List<SalePaymentEntity>>(emptyList()) }

    // Arma el recibo con empresa y pagos actuales y lo manda al destino elegido.
    fun doPrint(t: PrinterTarget) {
        // Without loaded detail nothing happens, and printing is never set, so the button stays
        // enabled.
        val d = detail ?: return
        printing = true
        scope.launch {
            try {
                val c = RemoteRepository.company()
                val payments = RemoteRepository.salePayments(d.first.id)
                // Receipt bytes are built on the IO dispatcher. The company and payments are
                // fetched fresh each time, so a reprint reflects current data.
                val receipt = withContext(Dispatchers.IO) {
                    NetworkPrinter.receiptBytes(c, d.first, d.second, payments, t.paper)
                }
                // Printer failures arrive in the Result rather than as exceptions, and its message
                // (or an empty string) goes into the failure text.
                val result = PrinterDispatch.print(t, receipt)
                printMessage = if (result.isSuccess) AppRes.get(R.string.dash_print_done)
                else AppRes.get(R.string.dash_print_failed, result.exceptionOrNull()?.message ?: "")
                printError = result.isFailure
            } catch (_: UnauthorizedException) {
                onConnectionLost()
            } catch (e: Exception) {
                printMessage = AppRes.get(R.string.dash_print_failed, e.message ?: "")
                printError = true
            } finally {
                // Cleared in finally so the button is re-enabled after success, failure or an
                // expired session alike.
                printing = false
            }
        }
    }

    // Keyed on saleId, so a new id cancels the running load and starts another.
    LaunchedEffect(saleId) { load(saleId, onConnectionLost, { loading = it }, { error = it }, { detail = it }, { terminals = it }) }

    Scaffold(
        topBar = { ScreenTopBar(stringResource(R.string.sale_detail_title), onBack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { p ->
        Column(Modifier.padding(p)) {
            when {
                loading -> Text("")
                // Error is checked before detail, so a failed reload hides any detail that was
                // already loaded.
                error.isNotEmpty() -> Text(error)
                detail != null -> {
                    // The branch condition above has just checked detail for null.
                    val (s, items) = detail!!
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text(stringResource(R.string.sale_detail_title), style = MaterialTheme.typography.titleLarge)
                            Spacer(Modifier.height(8.dp))
                            InfoRow(stringResource(R.string.sale_receipt), s.wooSaleId)
                            // Serie = terminal que registró la venta.
                            terminals[s.terminalId]?.let { InfoRow(stringResource(R.string.sale_terminal), it) }
                            // Any document type other than "FACTURA" is labelled as a boleta.
                            InfoRow(
                                if (s.documentType == "FACTURA") stringResource(R.string.doc_type_factura)
                                else stringResource(R.string.doc_type_boleta),
                                s.docNumber
                            )
                            InfoRow(stringResource(R.string.dash_th_date), s.createdAt)
                            InfoRow(stringResource(R.string.common_total), s.total.toString())
                        }
                    }
                    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Column(Modifier.padding(16.dp)) {
                            Text(stringResource(R.string.sale_items), style = MaterialTheme.typography.titleMedium)
                            items.forEach {
                                // stripTrailingZeros alone can give scientific notation (10.00
                                // becomes 1E+1), so toPlainString turns it back into "10".
                                // Likewise 2.000 shows as "2" and 1.50 as "1.5".
                                Text("x${it.qty.stripTrailingZeros().toPlainString()}  ${it.lineTotal}")
                            }
                        }
                    }
                    // With no saved printer this opens the bind dialog, and binding prints right
                    // away with the chosen target.
                    Button(
                        onClick = {
                            val sel = selected
                            if (sel == null) printerBindOpen = true
                            else {
                                // Verifica que haya empresa configurada antes de imprimir.
                                scope.launch {
                                    try {
                                        val c = RemoteRepository.company()
                                        // A company with a blank name counts as missing. doPrint
                                        // fetches the company again itself, so this call only
                                        // decides whether to print or show the notice.
                                        if (c != null && c.name.isNotBlank()) doPrint(sel) else showNoCompany = true
                                    } catch (expired: UnauthorizedException) { onConnectionLost() }
                                    catch (e: Exception) {
                                        printMessage = AppRes.get(R.string.dash_print_failed, e.message ?: "")
                                        printError = true
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        enabled = !printing
                    ) {
                        Icon(Icons.Default.Print, null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(if (printing) R.string.sale_printing else R.string.sale_reprint))
                    }
                    if (printMessage.isNotEmpty()) {
                        Text(printMessage, color = if (printError) MaterialTheme.colorScheme.error else Color.Unspecified)
                    }
                    // Vista previa del recibo (no imprime): carga empresa y pagos y abre el modal.
                    OutlinedButton(
                        onClick = {
                            if (previewLoading) return@OutlinedButton
                            val d = detail ?: return@OutlinedButton
                            previewLoading = true
                            previewError = ""
                            scope.launch {
                                try {
                                    val c = RemoteRepository.company()
                                    val pays = RemoteRepository.salePayments(d.first.id)
                                    // Company and payments are stored before showPreview is set,
                                    // so the dialog never opens without them.
                                    previewCompany = c
                                    previewPayments = pays
                                    showPreview = true
                                } catch (expired: UnauthorizedException) { onConnectionLost() }
                                catch (e: Exception) { previewError = e.message ?: AppRes.get(R.string.sale_preview_failed) }
                                finally { previewLoading = false }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        shape = RoundedCornerShape(8.dp),
                        enabled = !previewLoading
                    ) { Text(stringResource(R.string.sale_preview)) }
                    if (previewError.isNotEmpty()) {
                        Text(previewError, color = MaterialTheme.colorScheme.error)
                    }
                    // Pide la clave de aprobación antes de devolver la venta.
                    OutlinedButton(
                        onClick = { showReturnPassword = true },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    ) { Text("Anular venta") }
                }
            }
        }
    }

    if (printerBindOpen) {
        PrinterBindDialog(
            onBound = { t -> printerBindOpen = false; doPrint(t) },
            onDismiss = { printerBindOpen = false }
        )
    }
    if (showNoCompany) {
        ConfirmDialog(
            title = stringResource(R.string.dash_no_company_title),
            text = stringResource(R.string.sale_no_company_text),
            confirmText = stringResource(R.string.common_ok),
            onConfirm = {},
            onDismiss = { showNoCompany = false }
        )
    }

    if (showReturnPassword) {
        val prompt = stringResource(R.string.sale_enter_password)
        PasswordDialog(
            title = prompt,
            labelRes = R.string.common_password,
            onValidate = { pw ->
                try {
                    RemoteRepository.returnSale(saleId, pw)
                    onBack()
                    null
                } catch (e: ReturnRejectedException) {
                    // Ya fue devuelta: se refresca el detalle para que el usuario vea la marca.
                    if (e.errorCode == "ALREADY_RETURNED") {
                        load(saleId, onConnectionLost, { loading = it }, { error = it }, { detail = it }, { terminals = it })
                        null
                    } else {
                        e.message
                    }
                } catch (_: UnauthorizedException) {
                    onConnectionLost(); null
                } catch (e: Exception) {
                    e.message ?: AppRes.get(R.string.sale_return_failed)
                }
            },
            onDismiss = { showReturnPassword = false }
        )
    }

    // Modal de vista previa del recibo (no imprime).
    val previewPair = detail
    // The preview needs both the flag and loaded detail. If detail becomes null, the dialog closes
    // without clearing showPreview.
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

private suspend fun load(
    saleId: Long,
    onConnectionLost: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setDetail: (Pair<SaleEntity, List<SaleItemEntity>>?) -> Unit,
    setTerminals: (Map<Long, String>) -> Unit
) {
    // Clears any previous error so a retry does not keep showing a stale message.
    setLoading(true); setError("")
    try {
        setDetail(RemoteRepository.saleDetail(saleId))
        // Terminals are requested only after the sale detail succeeds. If this call fails, the
        // error still hides the detail already set. With duplicate ids, the last name wins.
        setTerminals(RemoteRepository.terminals().associate { it.id to it.name })
    } catch (_: UnauthorizedException) {
        // On an expired session no error text is set, and only the callback reacts.
        onConnectionLost()
    } catch (e: Exception) {
        setError(e.message ?: AppRes.get(R.string.common_load_failed))
    } finally {
        setLoading(false)
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // Label and value each get half the row and are cut to one line with an ellipsis.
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
    // Rebuilt on every recomposition, so changing paper reflows the lines immediately.
    val lines: List<RcLine> = NetworkPrinter.receiptPreviewLines(company, sale, items, payments, paper)
    val ctx = LocalContext.current
    // El logo se carga fuera del hilo de UI.
    var logo by remember { mutableStateOf<ImageBitmap?>(null) }
    // Reloaded whenever the paper width changes. The previous logo stays on screen until the new
    // one arrives.
    LaunchedEffect(paper) {
        logo = withContext(Dispatchers.IO) { loadLogo(ctx, paper) }
    }
    val accent = MaterialTheme.colorScheme.primary
    val onMuted = MaterialTheme.colorScheme.onSurfaceVariant
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        modifier = if (paper == NetworkPrinter.PaperWidth.MM80) Modifier.padding(horizontal = 8.dp) else Modifier,
        title = { Text(stringResource(R.string.sale_receipt)) },
        text = {
            Column {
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
                    // 80mm uses the theme's small body size. 58mm scales the font to the dialog
                    // width instead.
                    if (paper == NetworkPrinter.PaperWidth.MM80) {
                        Column(Modifier.padding(12.dp)) {
                            lines.forEach { line ->
                                ReceiptLine(line, 12, logo, paper,
                                    style = MaterialTheme.typography.bodySmall.merge(ReceiptTextStyle).copy(color = Color.Black))
                            }
                        }
                    } else {
                        BoxWithConstraints(Modifier.fillMaxWidth().padding(8.dp)) {
                            // Font size follows the available width, kept between 5 and 12 sp. For
                            // example, 300 dp gives 10 sp, 120 dp gives 4 and is raised to 5, and
                            // 400 dp gives about 13.3 and is capped at 12.
                            val fs = (maxWidth.value / 30f).coerceIn(5f, 12f)
                            Column(Modifier.fillMaxWidth()) {
                                lines.forEach { line ->
                                    ReceiptLine(line, 10, logo, paper,
                                        style = MaterialTheme.typography.bodySmall.merge(ReceiptTextStyle)
                                            .copy(fontSize = fs.sp, color = Color.Black))
                                }
                            }
                        }
                    }
                }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = paper != NetworkPrinter.PaperWidth.MM80)
    )
}
