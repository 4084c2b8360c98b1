package com.ralleria.ventas.print

/** An already-paired Bluetooth device. */
data class BondedDevice(val address: String, val name: String)
