/*
 * Sorts financial transactions newest first by comparing their dateTime values in reverse.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.FinancialTransaction

class DateTimeDescendingComparator: Comparator<FinancialTransaction>
{
    /**
     * Swapped arguments make later dateTimes compare smaller, so they come first.
     */
    override fun compare(a:FinancialTransaction,b:FinancialTransaction):Int=
            compareValues(b.dateTime,a.dateTime)
}
