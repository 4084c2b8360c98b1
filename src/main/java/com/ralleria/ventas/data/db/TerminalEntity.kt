package com.ralleria.ventas.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Terminal local: cada instalación de la app se identifica con un nombre legible.
 */
@Entity(tableName = "terminals")
data class TerminalEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val createdAt: Long = 0
)
