package com.soldavel.mppos.routes

import com.soldavel.mppos.Category
import com.soldavel.mppos.database.tables.Categories
import org.jetbrains.exposed.v1.jdbc.selectAll

// ─── Reference Data Loaders ───────────────────────────────────────────────────

suspend fun loadCategories() = Categories.selectAll().map { row ->
    Category(row[Categories.id].toInt(), row[Categories.name])
}
