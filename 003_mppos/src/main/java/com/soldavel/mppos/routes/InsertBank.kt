/*
 * Inserts one bank row inside dbQuery and returns the generated Banks.id key.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Bank
import com.soldavel.mppos.database.tables.Banks
import org.jetbrains.exposed.v1.jdbc.insert

suspend fun insertBank(bank: Bank): Int = dbQuery {
    Banks.insert {
        it[Banks.name] = bank.name
    }[Banks.id]
}
