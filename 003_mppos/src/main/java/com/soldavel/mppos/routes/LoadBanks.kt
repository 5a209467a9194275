/*
 * Reads every bank inside dbQuery, sorted by name, and returns each row as a Bank with its id and
 * name.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Bank
import com.soldavel.mppos.database.tables.Banks
import org.jetbrains.exposed.v1.jdbc.selectAll

suspend fun loadBanks(): List<Bank> = dbQuery {
    Banks.selectAll().orderBy(Banks.name).map { Bank(it[Banks.id], it[Banks.name]) }
}
