/*
 * Orders financial transactions newest first by comparing b's dateTime against a's.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.FinancialTransaction

class DescendingTransactionComparator : Comparator<FinancialTransaction> {
    override fun compare(a: FinancialTransaction, b: FinancialTransaction): Int {
        return b.dateTime.compareTo(a.dateTime)
    }
}
