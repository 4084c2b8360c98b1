/*
 * Wraps a list of category rows, using the database entity as the transfer shape.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.db.CategoryEntity

data class CategoriesDto(
    val categories: List<CategoryEntity>
)
