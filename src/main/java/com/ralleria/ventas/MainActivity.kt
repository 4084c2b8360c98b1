/*
 * Hosts the app's single activity and routes the user through licence, pairing and connection
 * screens. The base context is wrapped through LangStore before creation so resources follow the
 * app language. The data and network singletons are initialised before any UI is composed. App
 * then holds the licence state, the pairing flag and the connection flag in remembered Compose
 * state and shows exactly one screen from them, checked in the order licence, pairing, connection.
 * Callbacks from each screen change those flags to move the user forward or back.
 */
package com.ralleria.ventas

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.LangStore
import com.ralleria.ventas.data.LicenseClock
import com.ralleria.ventas.data.LicenseCrypto
import com.ralleria.ventas.data.LicenseStore
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.ventasLicenseState
import com.ralleria.ventas.net.MainAppClient
import com.ralleria.ventas.ui.ConnectionGate
import com.ralleria.ventas.ui.HomeScreen
import com.ralleria.ventas.ui.LoginScreen
import com.ralleria.ventas.ui.PairScreen
import com.ralleria.ventas.ui.theme.VentasTheme

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The wrap happens here, before onCreate, so every resource this activity loads already
        // uses the chosen language.
        super.attachBaseContext(LangStore.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // All init calls must come before setContent, because App reads LicenseStore and
        // PairingStore directly during its first composition.
        AppRes.init(this)
        PairingStore.init(this)
        SettingsStore.init(this)
        MainAppClient.init()
        LicenseStore.init(this)
        LicenseClock.init(this)
        setContent {
            App()
        }
    }
}

/**
 * The app's states: no active licence → activation; not paired → pairing; paired → the connection gate,
 * then the home tabs. A lost connection goes back to the gate; re-pairing goes back to pairing.
 */
@Composable
fun App() {
    VentasTheme {
        // The licence is read once and remembered; when none is stored it is null, so licenseState
        // is also null, which is not ACTIVE, and LoginScreen is shown.
        val license = remember { LicenseStore.load() }
        var licenseState by remember { mutableStateOf(license?.let { ventasLicenseState(it) }) }
        var paired by remember { mutableStateOf(PairingStore.isPaired) }
        // Starts false on every launch, so even a paired device passes through ConnectionGate
        // first.
        var connected by remember { mutableStateOf(false) }
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                when {
                    // The callback re-reads the store rather than reusing license, so a newly
                    // saved licence is evaluated again, and the screen changes only once the
                    // result is ACTIVE.
                    licenseState != LicenseCrypto.State.ACTIVE -> LoginScreen(license, licenseState) {
                        licenseState = LicenseStore.load()?.let { ventasLicenseState(it) }
                    }
                    !paired -> PairScreen(onPaired = { paired = true })
                    // After this the else branch shows HomeScreen, where onRescan clears the
                    // stored pairing and resets both flags, so the next screen is PairScreen and
                    // then the gate again.
                    !connected -> ConnectionGate(onConnected = { connected = true }, onRepair = { paired = false })
                    else -> HomeScreen(
                        onConnectionLost = { connected = false },
                        onRescan = { PairingStore.clear(); paired = false; connected = false },
                    )
                }
            }
        }
    }
}
