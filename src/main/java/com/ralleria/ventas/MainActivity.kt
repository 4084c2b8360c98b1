package com.ralleria.ventas

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.LangStore
import com.ralleria.ventas.data.LicenseClock
import com.ralleria.ventas.data.LicenseStore
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.net.MainAppClient

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping here makes this activity's resources use the app language held by LangStore.
        super.attachBaseContext(LangStore.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AppRes.init(this)
        PairingStore.init(this)
        SettingsStore.init(this)
        MainAppClient.init()
        LicenseStore.init(this)
        LicenseClock.init(this)
        // All init calls run before setContent, so App() finds AppRes and the stores already set
        // up.
        setContent {
            App()
        }
    }
}
