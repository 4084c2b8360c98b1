package com.ralleria.ventas.ui

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.ralleria.ventas.R
import com.ralleria.ventas.data.LangStore

/** Each language under its own name, so it can be found whatever the current language is. */
private val LANGUAGES = listOf(
    LangStore.TRADITIONAL to "繁體中文",
    LangStore.SPANISH to "Español",
    LangStore.SIMPLIFIED to "简体中文",
)

/** Picks the app language; the activity is recreated so that LangStore.wrap applies it. */
@Composable
fun LanguageButton() {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(stringResource(R.string.other_language)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            LANGUAGES.forEach { (tag, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = {
                    open = false
                    LangStore.set(context, tag)
                    (context as? Activity)?.recreate()
                })
            }
        }
    }
}
