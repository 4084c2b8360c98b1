package com.ralleria.ventas.data

import android.content.Context
import android.content.SharedPreferences
import com.ralleria.ventas.R

/** Preferencias locales del dispositivo (SharedPreferences) y acceso a la configuración del terminal. */
object SettingsStore {

    /**
     * Set by init; calling any preference getter or setter before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The application context keeps this process-wide object from holding on to an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // ---- Parámetros de la configuración del terminal ----
    private val cfg get() = TerminalConfig.require()

    /**
     * Each call goes through TerminalConfig.require(), so nothing here is cached.
     */
    fun currency(): String = cfg.currency
    fun taxRate(): Double = cfg.taxRate
    fun foreignCurrency(): String = cfg.foreignCurrency
    fun foreignSymbol(): String = cfg.foreignSymbol
    fun foreignRate(): Double = cfg.foreignRate
    fun usdSymbol(): String = cfg.usdSymbol
    fun eurSymbol(): String = cfg.eurSymbol

    // N de filas del reporte "más vendidos". Tope 500; default 50.
    private const val KEY_REPORT_TOP_N = "report_top_n"
    /**
     * Clamped on read, not on write: a stored 0 reads as 1, and a stored 900 reads as 500.
     */
    fun reportTopN(): Int = prefs.getInt(KEY_REPORT_TOP_N, 50).coerceIn(1, 500)
    fun setReportTopN(n: Int) = prefs.edit().putInt(KEY_REPORT_TOP_N, n).apply()

    /** Orden/nombres de pago que usa la tienda (ver [PaymentMethods]). */
    fun paymentMethods(): List<String> = cfg.methods

    /** Opciones de pago para el diálogo, filtradas por moneda extranjera. */
    fun methodOptionsFor(foreign: Boolean): List<PaymentMethods.MethodOption> =
        PaymentMethods.options(paymentMethods(), foreign)

    /** Slots de los métodos de pago disponibles para la moneda indicada. */
    fun methodSlotsFor(foreign: Boolean): Set<Int> =
        methodOptionsFor(foreign).map { it.slot }.toSet()

    /** Accesos rápidos de venta de la configuración del terminal. */
    fun quickSaleSlots(): List<TerminalConfig.QuickSaleSlot> = cfg.quickSale

    /** Nombre del método de contado: el del slot de contado de la configuración. */
    fun cashMethod(): String = paymentMethods()[cfg.cashSlot]

    /**
     * Índice del método de pago por nombre en el orden de [paymentMethods];
     * si el nombre no aparece, el slot built-in que le corresponda.
     */
    fun paymentMethodIndex(name: String): Int {
        // indexOf gives -1 on a miss; builtInSlot may also be negative, meaning not built-in.
        val idx = paymentMethods().indexOf(name)
        return if (idx >= 0) idx else PaymentMethods.builtInSlot(name)
    }

    /**
     * Etiqueta localizable del método de pago. Para los built-in devuelve el
     * recurso del idioma activo; para los demás devuelve el texto tal cual.
     */
    private val PM_RES = listOf(R.string.pm_cash, R.string.pm_transfer, R.string.pm_card)
    fun localizePaymentName(name: String): String {
        val slot = PaymentMethods.builtInSlot(name)
        // PM_RES order must match built-in slots 0..2; a negative slot returns the name unchanged.
        return if (slot >= 0) AppRes.get(PM_RES[slot]) else name
    }

    // ---- Ajustes locales (propios de este dispositivo) ----
    private const val KEY_OPEN_DRAWER_ON_PRINT = "printer_open_drawer"
    fun openDrawerOnPrint(): Boolean = prefs.getBoolean(KEY_OPEN_DRAWER_ON_PRINT, false)
    fun setOpenDrawerOnPrint(v: Boolean) = prefs.edit().putBoolean(KEY_OPEN_DRAWER_ON_PRINT, v).apply()

    // ---- Logo del recibo ----
    // Por defecto el logo no se invierte.
    private const val KEY_LOGO_INVERT = "receipt_logo_invert"
    fun logoInvert(): Boolean = prefs.getBoolean(KEY_LOGO_INVERT, false)
    fun setLogoInvert(v: Boolean) = prefs.edit().putBoolean(KEY_LOGO_INVERT, v).apply()

    private const val KEY_LOGO_SIZE = "receipt_logo_size"
    /** Opciones de tamaño de impresión del logo, para el menú de ajustes. */
    val LOGO_SIZE_MM = listOf(20, 25, 30)
    const val LOGO_SIZE_DEFAULT_MM = 25
    /** Ancho del logo en mm. */
    fun logoSizeMm(): Int = prefs.getInt(KEY_LOGO_SIZE, LOGO_SIZE_DEFAULT_MM)
    /**
     * mm is not checked against LOGO_SIZE_MM; any Int is stored and returned.
     */
    fun setLogoSizeMm(mm: Int) = prefs.edit().putInt(KEY_LOGO_SIZE, mm).apply()

    // ---- Impresora térmica ----
    // `printerType` discrimina si `address` es una IP de red o una dirección bluetooth.
    private const val KEY_PRINTER_ADDRESS = "printer_address"
    private const val KEY_PRINTER_NAME = "printer_name"
    private const val KEY_PRINTER_PORT = "printer_port"
    private const val KEY_PRINTER_TYPE = "printer_type" // "network" (default) | "bluetooth"
    private const val KEY_PRINTER_PAPER = "printer_paper" // "80" (default)

    fun printerAddress(): String? = prefs.getString(KEY_PRINTER_ADDRESS, null)
    fun printerName(): String? = prefs.getString(KEY_PRINTER_NAME, null)
    fun printerPort(): Int = prefs.getInt(KEY_PRINTER_PORT, 9100)
    /**
     * getString is nullable in Kotlin; the elvis keeps the result non-null.
     */
    fun printerType(): String = prefs.getString(KEY_PRINTER_TYPE, "network") ?: "network"
    fun printerPaper(): String = prefs.getString(KEY_PRINTER_PAPER, "80") ?: "80"

    /**
     * One editor and one apply, so address, port, name, paper and type are written together.
     */
    fun setNetworkPrinter(ip: String, port: Int, name: String, paper: String) = prefs.edit()
        .putString(KEY_PRINTER_ADDRESS, ip)
        .putInt(KEY_PRINTER_PORT, port)
        .putString(KEY_PRINTER_NAME, name)
        .putString(KEY_PRINTER_PAPER, paper)
        .putString(KEY_PRINTER_TYPE, "network")
        .apply()

    /**
     * The port is left untouched, so a previous network port stays stored.
     */
    fun setBluetoothPrinter(address: String, name: String, paper: String) = prefs.edit()
        .putString(KEY_PRINTER_ADDRESS, address)
        .putString(KEY_PRINTER_NAME, name)
        .putString(KEY_PRINTER_PAPER, paper)
        .putString(KEY_PRINTER_TYPE, "bluetooth")
        .apply()

    private const val PREFS = "settings_prefs"
}
