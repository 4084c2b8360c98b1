/*
 * Immutable record of a version code, version name and optional note.
 */
package com.ralleria.ventas.data

data class UpdateInfo(val versionCode: Int, val versionName: String, val note: String?)
