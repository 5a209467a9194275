/*
 * Records a payment to a supplier as one SupplierTransactions row inside dbQuery, stamped with the
 * userId passed in by the caller.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.SupplierTransaction
import com.soldavel.mppos.database.tables.SupplierTransactions
import org.jetbrains.exposed.v1.jdbc.insert

suspend fun insertSupplierPayment(trans: SupplierTransaction, userId: Int) = dbQuery {
    SupplierTransactions.insert {
        it[supplierId] = trans.supplierId
        // The column is qualified because the userId parameter shadows the column name inside this
        // lambda.
        it[SupplierTransactions.userId] = userId
        it[amount] = trans.amount
        it[type] = "PAYMENT"
        it[notes] = trans.notes
        // Applies the same rule as customer payments: 0L becomes the current time.
        it[dateTime] = if (trans.dateTime != 0L) trans.dateTime else System.currentTimeMillis()
        it[paymentMethod] = trans.paymentMethod.name
    }
}
