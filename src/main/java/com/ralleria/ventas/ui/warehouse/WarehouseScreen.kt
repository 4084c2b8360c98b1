/*
 * Shows stock movement records fetched from RemoteRepository and lets the user narrow them on
 * screen by entry type and by a date range. WarehouseScreen keeps all its state in remembered
 * Compose state. A LaunchedEffect fills the record list, and each recomposition then picks one of
 * four views: spinner, error text, empty message or the filtered list. The filter chips write
 * selectedType, and the date field opens one of two picker dialogs that write startDate or
 * endDate. MovementCard draws each record using the colors that skinFor picks for its type.
 */
package com.ralleria.ventas.ui.warehouse

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralleria.ventas.R
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.MovementRecord
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.UnauthorizedException
import com.ralleria.ventas.data.stockNoteLabel
import com.ralleria.ventas.ui.DateRangeField
import com.ralleria.ventas.ui.DatePickerFieldDialog
import com.ralleria.ventas.ui.ScanSink
import com.ralleria.ventas.ui.dateStringToMillis
import com.ralleria.ventas.ui.millisToDateString
import com.ralleria.ventas.ui.movementTypeLabel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Neutral gray skin for the "All" chip and for cards of an unknown type. */
private val skinNeutral =
    ChipSkin(
        container = Color(0xFFE5E7EB),
        label = Color(0xFF374151),
    )

/** Entry-type filter chips: "All / Sale / Return". "All" uses a neutral gray; others carry
 * that type's card color so they read same as their result cards. */
private val typeFilterOptions: List<TypeFilter> =
    listOf(
        TypeFilter(
            null, R.string.wh_type_all,
            skinNeutral,
        ),
        TypeFilter(
            "sale", R.string.movement_type_sale,
            ChipSkin(Color(0xFFE0E7FF), Color(0xFF3730A3)),
        ),
        TypeFilter(
            "return", R.string.movement_type_return,
            ChipSkin(Color(0xFFFEE2E2), Color(0xFFB91C1C)),
        ),
    )

/**
 * Finds the chip option whose value equals the type, skipping the "All" entry because its value is
 * null. A null type and any type not in the list both fall back to skinNeutral. For example,
 * "sale" gives the indigo skin, while an unlisted type such as "transfer" gets gray.
 */
private fun skinFor(type: String?): ChipSkin =
    typeFilterOptions.firstOrNull { it.value == type && it.value != null }?.skin
        ?: skinNeutral

/**
 * The caller's onConnectionLost runs only when the load throws UnauthorizedException; other
 * failures show as an error message on this screen.
 */
@Composable
fun WarehouseScreen(onConnectionLost: () -> Unit) {
    // Holds the full list as loaded; filtering builds a new list on each recomposition and never
    // changes this one.
    var records by remember { mutableStateOf<List<MovementRecord>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // An empty string means there is no error, and the when below checks it with isNotBlank.
    var error by remember { mutableStateOf("") }
    // Both range ends default to today.
    var selectedType: String? by remember { mutableStateOf<String?>(null) }
    // A null start or end date means that side of the range has no limit. Clearing the range sets
    // both to null, so the list is then unbounded rather than back to today.
    var startDate: String? by remember { mutableStateOf(millisToDateString(System.currentTimeMillis())) }
    var endDate: String? by remember { mutableStateOf(millisToDateString(System.currentTimeMillis())) }
    // These two flags only decide whether each picker dialog is shown; the chosen date is stored
    // in startDate or endDate.
    var pickingStart by remember { mutableStateOf(false) }
    var pickingEnd by remember { mutableStateOf(false) }
    var refreshKey by remember { mutableStateOf(0) }
    // Chip label size comes from a dimen, converted to sp so it ignores the system font scale.
    val chipLabelSize = with(LocalDensity.current) { dimensionResource(R.dimen.wh_chip_label_size).toSp() }

    // Runs on first composition and again whenever refreshKey changes. It resets loading and error
    // before each fetch, so an old message does not stay on screen during a reload.
    LaunchedEffect(refreshKey) {
        loading = true
        error = ""
        try {
            records = RemoteRepository.movementRecords()
        } catch (e: UnauthorizedException) {
            // Here records and error are left as they were, so after finally clears loading the
            // screen shows the previous list or the empty message.
            onConnectionLost()
        } catch (e: Exception) {
            // Uses the exception's message when it has one; otherwise it falls back to the generic
            // load-failed string.
            error = e.message ?: AppRes.get(R.string.common_load_failed)
        } finally {
            // Runs after every outcome, including the unauthorized case, so the spinner never
            // stays on screen after a fetch ends.
            loading = false
        }
    }

    // Only the record list scrolls; the filter chip row and date range field stay fixed at the top.
    Scaffold(topBar = {}, contentWindowInsets = WindowInsets(0)) { padding ->
        when {
            // The order of these branches matters: loading hides everything, then any error is
            // shown, and only then is the record list checked.
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error.isNotBlank() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            // This checks the unfiltered list, so wh_empty means nothing was loaded at all. The
            // case where the filters exclude every record is handled further down with
            // wh_no_match.
            records.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.wh_empty),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                )
            }
            else -> {
                val startMs = startDate?.let { dateStringToMillis(it) }
                val endMs = endDate?.let { dateStringToMillis(it) }
                // The end bound is exclusive at endMs plus one day. If start and end both parse to
                // midnight T of the same day, a record is kept when T <= createdAt < T +
                // 86,400,000. Nothing stops start from being later than end; in that case no
                // record matches and the no-match text is shown.
                val filtered = records.filter { m ->
                    // Type chip filtering, then date field range filtering (end day inclusive).
                    (selectedType == null || m.type == selectedType) &&
                        (startMs == null || m.createdAt >= startMs) &&
                        (endMs == null || m.createdAt < endMs + 86_400_000L)
                }
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    ScanSink()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A chip is selected when its value equals selectedType, so the "All"
                        // chip, whose value is null, is the selected one while no type filter is
                        // set.
                        typeFilterOptions.forEach { opt ->
                            val skin = opt.skin
                            val selected = selectedType == opt.value
                            FilterChip(
                                selected = selected,
                                onClick = { selectedType = opt.value },
                                label = { Text(stringResource(opt.label), fontSize = chipLabelSize) },
                                // Unselected: the type's tint; selected: white with the type's label color.
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = skin.container,
                                    labelColor = skin.label,
                                    selectedContainerColor = Color.White,
                                    selectedLabelColor = skin.label,
                                ),
                                border = FilterChipDefaults.filterChipBorder(
                                    enabled = true,
                                    selected = selected,
                                    borderColor = skin.label.copy(alpha = 0.35f),
                                    selectedBorderColor = skin.label.copy(alpha = 0.55f),
                                    selectedBorderWidth = 1.dp,
                                ),
                            )
                        }
                    }
                    // The clear callback is passed only while at least one end of the range is
                    // set; when both are already null it gets null instead.
                    DateRangeField(
                        start = startDate,
                        end = endDate,
                        onPickStart = { pickingStart = true },
                        onPickEnd = { pickingEnd = true },
                        onClear =
                            if (startDate != null || endDate != null) {
                                { startDate = null; endDate = null }
                            } else {
                                null
                            },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    if (filtered.isEmpty()) {
                        // weight(1f) gives the no-match text, or the list in the other branch,
                        // whatever height the chips and date field leave.
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text(
                                stringResource(R.string.wh_no_match),
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            )
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Items are keyed by record id, so ids must be unique within the
                            // filtered list, because LazyColumn rejects duplicate keys.
                            items(filtered.size, key = { filtered[it].id }) { i ->
                                MovementCard(filtered[i])
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold, so they can open over any branch. Confirming only
    // stores the date, and the dialog closes through onDismiss.
    if (pickingStart) {
        DatePickerFieldDialog(
            initial = startDate,
            onConfirm = { startDate = it },
            onDismiss = { pickingStart = false },
        )
    }
    if (pickingEnd) {
        DatePickerFieldDialog(
            initial = endDate,
            onConfirm = { endDate = it },
            onDismiss = { pickingEnd = false },
        )
    }
}

/** Entry card: product + entry-type badge / operator & time / positive = incoming
 * (green), negative = outgoing (red). */
@Composable
private fun MovementCard(m: MovementRecord) {
    val qtyText = if (m.quantity > 0) "+${m.quantity}" else "${m.quantity}"
    val qtyColor = if (m.quantity >= 0) Color(0xFF047857) else Color(0xFFB91C1C)
    // Card background and text colors follow the entry type.
    val skin = skinFor(m.type)
    val typeLabelColor = skin.label
    // Detail text uses the type's label color at 75% opacity, so it reads lighter than the product
    // name and type badge.
    val detColor = skin.label.copy(alpha = 0.75f)
    Card(
        colors =
            CardDefaults.cardColors(
                containerColor = skin.container,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        m.productName,
                        fontWeight = FontWeight.Medium,
                        color = typeLabelColor,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        movementTypeLabel(m.type),
                        color = typeLabelColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Builds the second line from up to three parts joined by " · ": the operator text
                // (left out when null or blank), the formatted time, and the note label (left out
                // when blank). A record with no operator and no note therefore shows just its
                // time.
                val det =
                    listOfNotNull(
                        m.operator?.takeIf { it.isNotBlank() }
                            ?.let { stringResource(R.string.wh_operator, it) },
                        millisToDateTime(m.createdAt),
                        stockNoteLabel(m.note).takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                Text(
                    text = det,
                    color = detColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                qtyText,
                fontWeight = FontWeight.Bold,
                color = qtyColor,
            )
        }
    }
}

/**
 * Formats in the JVM default time zone. Locale.US keeps the digits ASCII, and a new formatter is
 * created on every call.
 */
private fun millisToDateTime(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ms))
