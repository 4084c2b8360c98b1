/*
 * Wraps a single company row, which is nullable so a reply may carry none.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.db.CompanyEntity

data class CompanyDto(
    val company: CompanyEntity?
)
