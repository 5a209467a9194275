/*
 * Builds a balance summary for every contact, or for one type plus BOTH contacts, inside one
 * suspended Exposed transaction. Each contact row is read, then purchases and supplier payments
 * are summed on the supplier side, and invoices less refunds, invoice payments, incoming cheques
 * and incoming payments on the customer side. Each sum is taken in memory over fetched rows as
 * Double and kept as Float, so a BOTH contact costs eight queries. The balance is opening balance
 * plus invoiced minus paid.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactBalance
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Payments
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.SupplierTransactions
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.experimental.newSuspendedTransaction

/**
 * Cheque statuses left out of the paid total, compared against the stored status as enum name
 * strings.
 */
internal val unpaidChequeStatuses = listOf(ChequeStatus.BOUNCED.name, ChequeStatus.CANCELLED.name)

/**
 * typeParam is matched as raw text against the stored type, so an unknown value returns only BOTH
 * contacts; null returns every contact.
 */
suspend fun contactBalances(typeParam: String?): List<ContactBalance> = newSuspendedTransaction {
    val contactsFilter = if (typeParam != null) {
        Contacts.selectAll().where { (Contacts.type eq typeParam) or (Contacts.type eq "BOTH") }
    } else {
        Contacts.selectAll()
    }

    contactsFilter.map {
        val contactId: Int = it[Contacts.id]
        // An unrecognised stored type falls back to CUSTOMER, so only the customer sums apply to
        // that contact.
        val type: ContactType = try { ContactType.valueOf(it[Contacts.type]) } catch (e: Exception) { ContactType.CUSTOMER }

        val name: String = it[Contacts.name]
        val phone: String? = it[Contacts.phone]
        val idNumber: String? = it[Contacts.idNumber]
        val notes: String? = it[Contacts.notes]
        val openingBalance: Float = it[Contacts.openingBalance].toFloat()

        var totalInvoiced: Float = 0f
        var totalPaid: Float = 0f

        // BOTH contacts run both blocks. What the shop owes them as a supplier runs the other way,
        // so it is netted off what they owe as a customer.
        val supplierSign = if (type == ContactType.BOTH) -1f else 1f
        if ((type == ContactType.SUPPLIER) || (type == ContactType.BOTH)) {
            // Example for a BOTH contact: purchases 300 and supplier payments 100 give invoiced
            // -300 and paid -100; adding invoices 500, refunds 50 and customer payments 200 ends
            // at invoiced 150, paid 100, so balance is opening plus 50.
            totalInvoiced += supplierSign * Purchases.selectAll().where { Purchases.supplierId eq contactId }.sumOf { it[Purchases.totalAmount].toDouble() }.toFloat()
            // Only supplier transactions typed PAYMENT count; any other type is ignored here.
            totalPaid += supplierSign * SupplierTransactions.selectAll().where { SupplierTransactions.supplierId eq contactId and (SupplierTransactions.type eq "PAYMENT") }.sumOf { it[SupplierTransactions.amount].toDouble() }.toFloat()
        }

        if ((type == ContactType.CUSTOMER) || (type == ContactType.BOTH)) {
            totalInvoiced += Invoices.selectAll().where { Invoices.contactId eq contactId }.sumOf { it[Invoices.finalAmount].toDouble() }.toFloat()
            // Refunds on this contact's invoices reduce the invoiced total
            totalInvoiced -= SalesReturns.join(
                Invoices,
                JoinType.INNER, SalesReturns.originalInvoiceId, Invoices.id
            ).select(SalesReturns.totalRefunded).where { Invoices.contactId eq contactId }.sumOf { it[SalesReturns.totalRefunded].toDouble() }.toFloat()

            // Invoice ids are fetched first so invoice payments can be matched to this contact by
            // invoice id.
            val contactInvoices = Invoices
                .select(Invoices.id)
                .where { Invoices.contactId eq contactId }
                .map { row -> row[Invoices.id] }
            // With no invoices the payment query is skipped and adds nothing.
            if (contactInvoices.isNotEmpty()) {
                totalPaid += InvoicePayments
                    .selectAll()
                    .where { InvoicePayments.invoiceId inList contactInvoices }
                    .sumOf { it[InvoicePayments.amount].toDouble() }
                    .toFloat()
            }

            // Only INCOMING cheques and payments count towards the paid total; a bounced or
            // cancelled cheque paid nothing.
            totalPaid += Cheques.selectAll().where { Cheques.contactId eq contactId and (Cheques.type eq "INCOMING") and (Cheques.status notInList unpaidChequeStatuses) }.sumOf { it[Cheques.amount].toDouble() }.toFloat()

            totalPaid += Payments.selectAll().where { Payments.contactId eq contactId and (Payments.type eq "INCOMING") }.sumOf { it[Payments.amount].toDouble() }.toFloat()
        }

        // For a SUPPLIER the sign is +1, so balance is opening plus purchases minus payments made
        // to them.
        ContactBalance(
            contact = Contact(contactId, name, phone, idNumber, type, notes, openingBalance),
            totalInvoiced = totalInvoiced,
            totalPaid = totalPaid,
            balance = openingBalance + totalInvoiced - totalPaid,
        )
    }
}
