/*
 * Shows the activation form that turns a company number and an activation code into a stored
 * license. It also explains why any earlier license no longer works. Pressing the button runs
 * local checks, then a coroutine calls the license service, requires a signature and two parseable
 * dates, verifies the signature, and only then saves the license and calls onActivated. The input,
 * error and loading state is shared between that coroutine and the layout, so each change redraws
 * the form.
 */
package com.ralleria.ventas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralleria.ventas.R
import com.ralleria.ventas.data.ActivateBody
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.LicenseCrypto
import com.ralleria.ventas.data.LicenseStore
import com.ralleria.ventas.data.VentasLicense
import com.ralleria.ventas.data.formatEpochDate
import com.ralleria.ventas.data.verifyLicenseSig
import com.ralleria.ventas.net.LicenseClient
import com.ralleria.ventas.net.apiCall
import kotlinx.coroutines.launch

/**
 * previous and previousState describe the license held before this screen opened, and either may
 * be null.
 */
@Composable
fun LoginScreen(
    previous: VentasLicense?,
    previousState: LicenseCrypto.State?,
    onActivated: () -> Unit,
) {
    // The inputs use rememberSaveable so typed text survives recreation such as rotation, while
    // error and loading use plain remember and start over as empty and false.
    var company by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Blank fields are caught locally, so no request is sent; each failed check sets a message and
    // returns before loading turns on.
    fun activate() {
        if (company.isBlank()) {
            error = AppRes.get(R.string.activation_company_no_required); return
        }
        if (code.isBlank()) {
            error = AppRes.get(R.string.activation_code_required); return
        }

        // Setting loading before launching disables the button, which blocks a second request
        // while one is running.
        error = ""
        loading = true
        scope.launch {
            try {
                // The company number is trimmed before sending, while the code goes as held in
                // state, already uppercased by its field.
                val resp = apiCall {
                    LicenseClient.service.activate(
                        ActivateBody(
                            code,
                            company.trim(),
                        )
                    )
                }
                // A missing or empty sig cannot be verified, so the response is rejected with the
                // outdated-server message instead of being saved.
                if (resp.sig.isNullOrEmpty()) {
                    error = AppRes.get(R.string.license_server_outdated); return@launch
                }
                val activatedAt = LicenseCrypto.parseIsoOrNull(resp.activated_at)
                val expiresAt = LicenseCrypto.parseIsoOrNull(resp.expires_at)
                // If either date fails to parse, the response is treated as invalid before the
                // signature check runs.
                if (activatedAt == null || expiresAt == null) {
                    error = AppRes.get(R.string.license_invalid_response); return@launch
                }
                // Verificar firma antes de persistir
                val valid = verifyLicenseSig(resp.code, resp.company_no, activatedAt, expiresAt, resp.sig)
                // Only an explicit true passes, so both false and null reject the response.
                if (valid != true) {
                    error = AppRes.get(R.string.license_invalid_response); return@launch
                }
                // The saved fields come from the response, not from the typed inputs, so the
                // stored license is exactly what was signed.
                LicenseStore.save(VentasLicense(resp.code, resp.company_no, activatedAt, expiresAt, resp.sig))
                onActivated()
            } catch (e: Exception) {
                // Any exception from the call ends here, and a generic failure text is shown when
                // it has no message.
                error = e.message ?: AppRes.get(R.string.activation_failed)
            } finally {
                // This also runs after the early return@launch branches, so the button is
                // re-enabled on every path.
                loading = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // Any state other than EXPIRED or INVALID, null included, shows the ordinary hint.
        val hint = when {
            previousState == LicenseCrypto.State.EXPIRED ->
                stringResource(R.string.ventas_login_expired)
            previousState == LicenseCrypto.State.INVALID ->
                stringResource(R.string.license_invalid)
            else -> stringResource(R.string.ventas_login_hint)
        }
        Text(
            text = hint,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The expiry line needs both conditions, because its date is read from previous.expiresAt.
        if (previousState == LicenseCrypto.State.EXPIRED && previous != null) {
            Text(
                text = stringResource(
                    R.string.locked_expires_at,
                    formatEpochDate(previous.expiresAt),
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = company,
            onValueChange = { company = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.activation_company_no)) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The code field uppercases every keystroke.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.activation_code)) },
            singleLine = true,
        )

        // Clearing error at the start of activate removes this row together with its spacer.
        if (error.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { activate() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) {
            if (loading) CircularProgressIndicator(
                modifier = Modifier.height(18.dp),
                strokeWidth = 2.dp,
            ) else Text(stringResource(R.string.activation_button))
        }
        Spacer(Modifier.height(8.dp))
        LanguageButton()
    }
}
