/*
 * Inserts one cheque row inside dbQuery, copying each Cheque field into its column, and returns
 * the new Cheques.id.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Cheque
import com.soldavel.mppos.database.tables.Cheques
import org.jetbrains.exposed.v1.jdbc.insert

suspend fun insertCheque(cheque: Cheque): Int = dbQuery {
    Cheques.insert {
        it[chequeNumber] = cheque.chequeNumber
        it[bankId] = cheque.bankId
        it[amount] = cheque.amount
        it[dueDate] = cheque.dueDate
        // Status and type are stored as enum names, which queryCheques turns back into enums with
        // valueOf.
        it[status] = cheque.status.name
        it[type] = cheque.type.name
        it[contactId] = cheque.contactId
        it[invoiceId] = cheque.invoiceId
        it[notes] = cheque.notes
    }[Cheques.id]
}
