package com.ralleria.ventas.print

/**
 * Destino de salida de una impresora resuelta: red (IP), Bluetooth emparejado
 * o sin emparejar.
 */
sealed interface PrinterRoute {
    /** Red (wifi). */
    data class Tcp(val host: String, val port: Int) : PrinterRoute

    /** Bluetooth clásico, dispositivo ya emparejado. */
    data class Bt(val device: BondedDevice) : PrinterRoute

    /** Dispositivo Bluetooth no emparejado. */
    data object NotBonded : PrinterRoute
}
