package com.ralleria.ventas.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.SettingsStore
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Locale.US fixes the comma as thousands separator and the dot as decimal mark on every device, so
 * 1234.5 gives "1,234.50". parseAmountInput can read that back because it strips commas.
 */
fun fmtMoney(v: Double): String = String.format(Locale.US, "%,.2f", v)

/** Vista del monto con separador de miles (1200 -> "1,200"). Filtra a digitos y
 *  un solo punto decimal, agrupa la parte entera de 3 en 3 con coma y conserva
 *  los decimales tal como se van tecleando. El valor numerico se obtiene con
 *  parseAmountInput. */
fun groupAmountInput(raw: String): String {
    // Keeps digits and only the first dot. Every later dot and every other character is dropped,
    // so "1a2.3.4" becomes "12.34".
    val clean = buildString {
        var dot = false
        for (c in raw) when {
            c.isDigit() -> append(c)
            c == '.' && !dot -> { dot = true; append(c) }
        }
    }
    val dotIdx = clean.indexOf('.')
    val intPart = if (dotIdx >= 0) clean.substring(0, dotIdx) else clean
    val decPart = if (dotIdx >= 0) clean.substring(dotIdx) else ""
    // Leading zeros are trimmed. An integer part that is all zeros, or empty in front of a dot, is
    // shown as "0": "007" gives "7", "000" gives "0", ".5" gives "0.5". Empty input stays empty.
    val ints = intPart.trimStart('0')
    val grouped = when {
        // Reversing, chunking and reversing again groups from the right: "1234567" becomes
        // "7654321", then "765,432,1", then "1,234,567".
        ints.isNotEmpty() -> ints.reversed().chunked(3).joinToString(",").reversed()
        intPart.isNotEmpty() || decPart.isNotEmpty() -> "0"
        else -> ""
    }
    // The decimal part keeps its dot and digits exactly as typed, with no rounding or limit, so
    // "12." stays "12." while the user is still typing.
    return grouped + decPart
}

/** Inverso de groupAmountInput: quita separadores de miles antes de parsear; 0.0 si no es numero. */
fun parseAmountInput(text: String): Double = text.replace(",", "").toDoubleOrNull() ?: 0.0
/**
 * Math.rint rounds halves to the even neighbour on the scaled value. For example 0.125 * 100 =
 * 12.5 rounds to 12, giving 0.12 and not 0.13.
 */
fun round2(v: Double): Double = Math.rint(v * 100.0) / 100.0
/**
 * The product is rounded to cents before anyone uses it.
 */
fun usdToBs(usd: Double, fx: Double): Double = round2(usd * fx)

/** Fondo del chip de metodo de pago seleccionado. */
val paymentSelectedColor = Color(0xFF8CB3ED)

/** Mayor tamaño (sp) en el que `first` + `gapPx` + `second` caben en `maxWidthPx`.
 *  Empieza en [baseSp] y baja en pasos de [stepSp] hasta [minSp]. Puro: el ancho
 *  se inyecta como función. */
fun fitPairSizeSp(
    baseSp: Float,
    minSp: Float,
    stepSp: Float,
    maxWidthPx: Float,
    gapPx: Float,
    first: String,
    second: String,
    measureWidthPx: (String, Float) -> Float
): Float {
    // Each size is computed from baseSp and the step count, not by repeated subtraction, so float
    // error doesn't build up. With base 16, step 1 and min 12 it tries 16, 15, 14, 13 and 12. It
    // then returns 12 even if nothing fit. stepSp must be positive: with zero the loop never ends
    // when nothing fits.
    var i = 0
    while (true) {
        val sp = baseSp - i * stepSp
        if (sp < minSp) return minSp
        if (measureWidthPx(first, sp) + gapPx + measureWidthPx(second, sp) <= maxWidthPx) return sp
        i++
    }
}

/** true si [roomPx] es positivo y cada texto de [texts] mide a lo sumo [roomPx] px.
 *  Puro: el ancho se inyecta. */
fun fitsSegments(roomPx: Float, texts: List<String>, measureWidthPx: (String) -> Float): Boolean {
    // A non-positive roomPx gives false even for an empty list. An empty list with positive room
    // gives true.
    return roomPx > 0f && texts.all { measureWidthPx(it) <= roomPx }
}

/** Mayor tamaño sp en el que [cols] caracteres "0" caben en [availablePx]: estima
 *  proporcionalmente desde [baseSp] y, si se pasa, ajusta por biseccion. Puro: el
 *  ancho se inyecta. */
fun receiptTextSizeSp(
    availablePx: Float,
    cols: Int,
    baseSp: Float = 10f,
    measureWidthPx: (String, Float) -> Float
): Float {
    // With no width or no columns, the base size is returned unchanged.
    if (availablePx <= 0f || cols <= 0) return baseSp
    val probe = "0".repeat(cols)
    val colAt = { sp: Float -> measureWidthPx(probe, sp) }
    val probeWidth = colAt(baseSp)
    // A zero-width measurement would make the estimate below divide by zero.
    if (probeWidth <= 0f) return baseSp
    var lo = 0f
    // The first guess assumes width grows linearly with size. With base 10, a 200px probe and
    // 300px available, hi = 15. If that guess fits, it is returned as is.
    var hi = baseSp * availablePx / probeWidth
    if (colAt(hi) <= availablePx) return hi
    // Twelve halvings shrink the interval to hi/4096. lo only ever moves to sizes that fit, so the
    // result fits, but it can be 0f.
    repeat(12) {
        val mid = (lo + hi) / 2f
        if (colAt(mid) <= availablePx) lo = mid else hi = mid
    }
    return lo
}

/** Nombre legible del tipo de movimiento. */
@Composable
fun movementTypeLabel(type: String): String = when (type) {
    "in" -> stringResource(R.string.movement_type_in)
    "out" -> stringResource(R.string.movement_type_out)
    "adjust" -> stringResource(R.string.movement_type_adjust)
    "return" -> stringResource(R.string.movement_type_return)
    "sale" -> stringResource(R.string.movement_type_sale)
    else -> type
}

/** Sumidero de foco del lector: una caja de 1dp enfocable con focusRequester y
 *  un onPreviewKeyEvent que no consume teclas. Con [autoFocus] pide el foco una
 *  sola vez al montarse. */
@Composable
fun ScanSink(autoFocus: Boolean = true) {
    // The box holds focus so the reader's key events arrive here. Returning false leaves every key
    // unconsumed for other handlers. LaunchedEffect(Unit) asks for focus once each time the sink
    // enters composition.
    val fr = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(Unit) { fr.requestFocus() }
    Box(Modifier.size(1.dp).focusRequester(fr).onPreviewKeyEvent { false }.focusable())
}

/** Foco y teclado de un campo de un panel de escaneo. Con [focus] pide el foco y,
 *  durante unos frames, oculta el teclado salvo que el usuario este tocando el
 *  campo. Si el teclado aparece con el campo enfocado sin que el usuario lo haya
 *  tocado, se oculta; si el usuario presiona el campo enfocado con el teclado
 *  oculto, se muestra. Devuelve el requester del campo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun rememberScannerFieldFocus(
    interactionSource: MutableInteractionSource,
    focus: Boolean = true
): FocusRequester {
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Reading the IME inset in composition makes keyboard changes recompose and restart the
    // effects keyed on imeVisible.
    val imeVisible = WindowInsets.isImeVisible
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    var userTouched by remember { mutableStateOf(false) }
    // userTouched is cleared on unfocus. A later programmatic focus therefore hides the keyboard
    // again until the user presses the field.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus -> focused = true
                is FocusInteraction.Unfocus -> { focused = false; userTouched = false }
                is PressInteraction.Press -> { pressed = true; userTouched = true }
                is PressInteraction.Release, is PressInteraction.Cancel -> pressed = false
            }
        }
    }
    // Keyed on focus, so focus is requested again each time it turns true. Nothing happens while
    // it is false.
    LaunchedEffect(focus) {
        if (!focus) return@LaunchedEffect
        requester.requestFocus()
        // El teclado puede abrirse un frame despues del foco: se oculta durante
        // varios frames mientras no haya toque del usuario.
        repeat(5) {
            // Waits one frame per pass, five frames in all, and skips hiding while the user is
            // pressing or has pressed the field.
            withFrameNanos { }
            if (!pressed && !userTouched) keyboard?.hide()
        }
    }
    // A keyboard that appears on the focused field without a user press is hidden.
    LaunchedEffect(imeVisible, focused) {
        if (imeVisible && focused && !userTouched) keyboard?.hide()
    }
    LaunchedEffect(focused, pressed, imeVisible) {
        // Pressing the already focused field with the keyboard hidden brings the keyboard up.
        if (focused && pressed && !imeVisible) keyboard?.show()
    }
    return requester
}

/** Dialogo de confirmacion simple: al confirmar llama a onConfirm y luego a onDismiss. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String? = null,
    confirmLabel: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = text?.let { { Text(it) } },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                // Without confirmLabel the button reads as the delete string, so other kinds of
                // action need to pass their own label.
                Text(confirmLabel ?: stringResource(R.string.common_remove))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    )
}

/** Dialogo que pide una clave. `onConfirm` es suspend: si devuelve un mensaje de
 *  error, se muestra y el dialogo queda abierto; si devuelve null, se cierra. */
@Composable
fun PasswordDialog(
    title: String,
    message: String? = null,
    passwordLabel: Int = R.string.common_manager_password,
    onConfirm: suspend (String) -> String?,
    onDismiss: () -> Unit
) {
    var pw by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // While checking is true, the field and the confirm button are disabled, and both outside taps
    // and cancel are ignored.
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!checking) onDismiss() },
        title = { Text(title) },
        text = {
            Column {
                if (message != null) {
                    Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                    Spacer(Modifier.height(8.dp))
                }
                // Typing clears the last error message.
                OutlinedTextField(
                    value = pw, onValueChange = { pw = it; error = null },
                    label = { Text(stringResource(passwordLabel)) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    enabled = !checking
                )
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = pw.isNotBlank() && !checking,
                onClick = {
                    checking = true
                    scope.launch {
                        // On success onDismiss is called and checking stays true, so the dialog
                        // can't be used again before it closes. On an error the message is shown
                        // and the fields are enabled again.
                        val err = onConfirm(pw)
                        if (err == null) onDismiss() else { error = err; checking = false }
                    }
                }
            ) { Text(if (checking) stringResource(R.string.common_loading) else stringResource(R.string.common_ok)) }
        },
        dismissButton = { TextButton(onClick = { if (!checking) onDismiss() }) { Text(stringResource(R.string.common_cancel)) } }
    )
}

/** Tarjeta con titulo en negrita y el contenido en columna separado por [contentSpacing]. */
@Composable
fun SectionCard(
    title: String,
    titleColor: Color = Color.Unspecified,
    contentSpacing: Dp = 10.dp,
    content: @Composable () -> Unit
) {
    // The title has padding on every side while the content has no top padding, so the title's
    // bottom padding is the gap between them.
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column {
            Text(
                title,
                color = titleColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(16.dp)
            )
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(contentSpacing)
            ) { content() }
        }
    }
}

/** Colores estándar de los FilterChip: seleccionado = primary con texto onPrimary. */
@Composable
fun appFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = MaterialTheme.colorScheme.primary,
    selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
    selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary
)

/** Colores de los chips de metodo de pago: seleccionado = paymentSelectedColor con texto onBackground. */
@Composable
fun paymentChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = paymentSelectedColor,
    selectedLabelColor = MaterialTheme.colorScheme.onBackground,
    selectedLeadingIconColor = MaterialTheme.colorScheme.onBackground
)

/** Campo de fecha de alto 44 con borde: una celda etiquetada y un icono de calendario.
 *  `value` = "yyyy-MM-dd" o null/vacio. */
@Composable
fun DateField(
    label: String,
    value: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f), shape)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cell takes all the width the calendar icon leaves free.
        DateCell(label, value, onClick, Modifier.weight(1f))
        Icon(
            Icons.Filled.DateRange,
            contentDescription = null,
            modifier = Modifier.padding(horizontal = 6.dp).size(18.dp),
            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
        )
    }
}

/** Celda tocable con etiqueta y valor; sin valor muestra el texto de "seleccionar". */
@Composable
private fun DateCell(
    label: String,
    value: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(6.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
        )
        Spacer(Modifier.width(6.dp))
        // A blank value counts as no value and shows the "select" text.
        Text(
            value?.takeIf { it.isNotBlank() } ?: stringResource(R.string.common_select),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Campo de rango de fechas de alto 44 con borde: dos celdas etiquetadas (inicio ~ fin),
 *  cada una llama a su callback al tocarla. Los valores son "yyyy-MM-dd" o null/vacio.
 *  Con [onClear] muestra un boton para limpiar; si no, el icono de calendario. */
@Composable
fun DateRangeField(
    start: String?,
    end: String?,
    onPickStart: () -> Unit,
    onPickEnd: () -> Unit,
    onClear: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f), shape)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DateCell(stringResource(R.string.common_start), start, onPickStart, Modifier.weight(1f))
        // Separator between the start and end cells, both of which share the free width equally.
        Text(
            "\uff5e",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
        )
        DateCell(stringResource(R.string.common_end), end, onPickEnd, Modifier.weight(1f))
        // When a clear action is given, the clear button takes the place of the calendar icon.
        if (onClear != null) {
            IconButton(onClick = onClear, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        } else {
            Icon(
                Icons.Filled.DateRange,
                contentDescription = null,
                modifier = Modifier.padding(horizontal = 6.dp).size(18.dp),
                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
            )
        }
    }
}

/** Dialogo de Material para elegir una fecha; entrega "yyyy-MM-dd" (UTC) y cierra. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerFieldDialog(
    initial: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // An initial value that is null or can't be parsed leaves the picker with no preselected date.
    val state = rememberDatePickerState(initialSelectedDateMillis = dateStringToMillis(initial))
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onConfirm(millisToDateString(it)) }
                onDismiss()
            }) { Text(stringResource(R.string.common_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    ) {
        DatePicker(state = state)
    }
}

/**
 * Formatted in UTC, the same zone dateStringToMillis parses in, so a round trip keeps the same day
 * in any device zone. A new formatter is created on each call because SimpleDateFormat isn't
 * thread-safe.
 */
fun millisToDateString(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

/** "yyyy-MM-dd" (UTC) -> epoch en ms; null si no hay fecha o no se puede leer. */
fun dateStringToMillis(s: String?): Long? {
    if (s == null) return null
    return try {
        // SimpleDateFormat is lenient by default and parses only a leading match. A month of 13
        // rolls over into the next year, and any text after the date is ignored.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)?.time
    } catch (e: ParseException) {
        null
    }
}

/** Equivalente en moneda extranjera de [totalBs]; vacio si no hay tasa. */
fun fmtForeignEquivalent(totalBs: Double, currency: String?, rate: Double): String =
    if (rate > 0) fmtMoney(Currency.ceilFace(totalBs, currency, rate)) else ""

/** Total del ticket en su moneda extranjera si hay tasa; si no, en la moneda local. */
fun fmtTicketMoney(currency: String?, rate: Double?, totalBs: Double): String {
    // A null rate counts as 0, which falls back to the local currency.
    val r = rate ?: 0.0
    // The foreign amount is shown only for a foreign currency with a positive rate. Otherwise the
    // Bs total is shown with the currency symbol from SettingsStore.
    return if (Currency.isForeign(currency) && r > 0) "${Currency.symbol(currency)}${fmtMoney(Currency.ceilFace(totalBs, currency, r))}"
    else "${SettingsStore.currency()}${fmtMoney(totalBs)}"
}
