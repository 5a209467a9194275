/*
 * Sets one cheque's status to the given text and returns how many rows the update changed.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.Cheques
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.update

suspend fun updateChequeStatus(id:Int, newStatus:String): Int {
    return Cheques.update({ Cheques.id eq id }) {
        it[Cheques.status]   = newStatus
    }
}
