/*
 * Inserts a category row carrying only the given name and returns the id the database generated
 * for it.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Category
import com.soldavel.mppos.database.tables.Categories
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.jdbc.insert

fun Transaction.newCategoryId(cat: Category):Int{
    return  Categories.insert {
        it[name] = cat.name
    }[Categories.id]
}
