/*
 * Room row holding the company details and the receipt text settings; the default id of 1 means
 * every row saved without an explicit id shares one key.
 */
package com.ralleria.ventas.data.db

import android.graphics.Typeface
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The style fields default to Typeface.NORMAL and hold Typeface style values, the size fields
 * default to 1, and the five receipt text and large fields stay null until set.
 */
@Entity(tableName = "company")
data class CompanyEntity(
    @PrimaryKey val id: Int = 1,
    val name: String,
    val phone: String,
    val address: String,
    val taxId: String,
    val receiptTopText: String? = null,
    val receiptTopLarge: Boolean? = null,
    val receiptMiddleText: String? = null,
    val receiptFooterLeft: String? = null,
    val receiptFooterRight: String? = null,
    val receiptTopStyle: Int = Typeface.NORMAL,
    val receiptMiddleStyle: Int = Typeface.NORMAL,
    val receiptFooterLeftStyle: Int = Typeface.NORMAL,
    val receiptFooterRightStyle: Int = Typeface.NORMAL,
    val receiptTopSize: Int = 1,
    val receiptMiddleSize: Int = 1,
    val receiptFooterLeftSize: Int = 1,
    val receiptFooterRightSize: Int = 1
)
