/*
 * Records an incoming customer payment as one Payments row inside dbQuery, returning the insert
 * result rather than a key.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.CustomerPayment
import com.soldavel.mppos.database.tables.Payments
import org.jetbrains.exposed.v1.jdbc.insert

suspend fun insertCustomerPayment(trans: CustomerPayment) = dbQuery {
    Payments.insert {
        it[contactId] = trans.contactId
        it[amount] = trans.amount
        // A dateTime of 0 means no date was given, so the current time in milliseconds is stored
        // instead.
        it[date] = if (trans.dateTime != 0L) trans.dateTime else System.currentTimeMillis()
        it[type] = "INCOMING"
        it[notes] = trans.notes
        it[paymentMethod] = trans.paymentMethod.name
    }
}
