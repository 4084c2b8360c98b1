/*
 * Shows a dialog that edits one integer, starting from initial. The value reaches onConfirm only
 * when the text parses to a number from 1 to 500. Raw text is kept, so invalid input stays
 * editable.
 */
package com.ralleria.ventas.ui.other

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

//报表设置：上限取整数且 1~500，其他值禁用确定按钮
@Composable
fun ReportTopDialog(initial: Int, onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(initial.toString()) }
    val n = text.toIntOrNull()
    // For example, "0", "501" or "12a" disable the confirm button and mark the field as an error,
    // while blank text disables confirm without showing an error.
    val valid = n != null && n in 1..500
    // Confirming calls onConfirm and then onDismiss, so the same callback closes the dialog in
    // both cases.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("") },
        text = {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                label = { Text("") },
                isError = text.isNotBlank() && !valid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        },
        confirmButton = { TextButton(enabled = valid, onClick = { n?.let(onConfirm); onDismiss() }) { Text("") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("") } }
    )
}
