/*
 * Declares the package-level constant BACKUP_VERSION, fixed at compile time.
 */
package com.ralleria.ventas.data

const val BACKUP_VERSION = 3
