package com.ralleria.ventas.print

import com.ralleria.ventas.data.SettingsStore

/** Imprime un recibo según la impresora PREDETERMINADA guardada. */
object PrinterDispatch {

    /** Objetivo de impresión desde SettingsStore, o null si no hay impresora configurada. */
    fun savedTarget(): PrinterTarget? {
        val addr = SettingsStore.printerAddress() ?: return null
        // The name falls back to the address. Any type other than "bluetooth" is treated as
        // network, and any paper other than "58" as 80 mm.
        return PrinterTarget(
            name = SettingsStore.printerName() ?: addr,
            type = if (SettingsStore.printerType() == "bluetooth") PrinterType.BLUETOOTH else PrinterType.NETWORK,
            address = addr,
            port = SettingsStore.printerPort(),
            paper = if (SettingsStore.printerPaper() == "58") NetworkPrinter.PaperWidth.MM58 else NetworkPrinter.PaperWidth.MM80,
        )
    }

    /**
     * The bonded list is read again on every print. Errors come back as a failed Result and are
     * not thrown.
     */
    suspend fun print(target: PrinterTarget, receipt: ByteArray): Result<Unit> =
        when (val route = printerRoute(target, BluetoothPrinter.bondedDevices())) {
            is PrinterRoute.Tcp -> NetworkPrinter.printTcp(route.host, route.port, receipt)
            is PrinterRoute.Bt -> BluetoothPrinter.print(route.device.address, receipt)
            PrinterRoute.NotBonded -> Result.failure(IllegalStateException("printer not bonded"))
        }
}

/** Ruta de impresión: TCP para red; Bluetooth solo si el dispositivo está emparejado. */
fun printerRoute(target: PrinterTarget, bonded: List<BondedDevice>): PrinterRoute =
    when (target.type) {
        PrinterType.NETWORK -> PrinterRoute.Tcp(target.address, target.port)
        PrinterType.BLUETOOTH -> {
            // The saved address must exactly equal a bonded device's address string. Otherwise no
            // Bluetooth connection is attempted.
            val device = bonded.firstOrNull { it.address == target.address }
            if (device != null) PrinterRoute.Bt(device) else PrinterRoute.NotBonded
        }
    }

/** Dirección inicial para el campo de red: la guardada si es de red, si no vacía. */
fun initialNetworkAddress(existing: PrinterTarget?): String =
    if (existing != null && existing.type == PrinterType.NETWORK) existing.address else ""
