/*
 * Shows a read-only list of quick-sale slots: a hint line comes first, then one row for each entry
 * in QuickSale.SYMBOLS. Each row shows the matching slot's name and formatted limit, or the unset
 * text. A slot is matched when its slot field equals the symbol's index, not by its position in
 * quickSlots.
 */
package com.ralleria.ventas.ui.other

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralleria.ventas.R
import com.ralleria.ventas.data.QuickSale
import com.ralleria.ventas.data.TerminalConfig

@Composable
fun OtherScreenCardContent(quickSlots: List<TerminalConfig.QuickSaleSlot>) {
    Column {
        //快捷销售仅主机可编辑的提示
        Text(
            stringResource(R.string.quick_sale_host_only),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
        HorizontalDivider()
        QuickSale.SYMBOLS.forEachIndexed { idx, symbol ->
            val slot = quickSlots.find { it.slot == idx }
            // A slot counts only if it is enabled, has a product id and has a non-blank name, so
            // an enabled slot with a blank name still shows the unset text.
            val configured = slot != null && slot.enabled &&
                slot.productId != null && slot.name.isNotBlank()
            // slot!! cannot throw here because configured already checked that slot is not null.
            val right = if (configured) "${slot!!.name} · ${stringResource(R.string.quick_sale_limit)} ${formatRate(slot.limit)}" else stringResource(R.string.other_printer_unset)
            SettingRow(
                label = symbol,
                value = right
            )
            // Every row but the last gets a divider below it.
            if (idx < QuickSale.SYMBOLS.lastIndex) {
                HorizontalDivider()
            }
        }
    }
}
