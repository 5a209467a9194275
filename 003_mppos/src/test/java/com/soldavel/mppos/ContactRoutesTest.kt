/*
 * Exercises the contact routes over HTTP through the client that serverTest supplies, with each
 * test signing in first. Rows the routes have no call for, such as invoices, payments, returns and
 * a plain user, are written straight into the tables in Exposed transactions. The routes' answers
 * are then checked against those rows. The middle test traces a customer's balance and statement
 * before and after a cheque bounces, and the last one checks which routes a USER role may call.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.security.PasswordHasher
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class ContactRoutesTest {
    @Test
    fun contactsAddedListedUpdatedAndDeleted() = serverTest { client ->
        val token = client.login()
        val name = "Customer ${System.nanoTime()}"
        val added = client.jsonCall("POST", "/api/contacts", token, Contact(name = name, phone = "059", type = ContactType.CUSTOMER))
        assertEquals(HttpStatusCode.Created, added.status)
        val id = added.body<Contact>().id
        assertEquals(name, client.jsonCall("GET", "/api/contacts?type=CUSTOMER", token).body<List<Contact>>().single { it.id == id }.name)
        // The customer is not listed under SUPPLIER, so the type filter separates the two kinds of
        // contact.
        assertEquals(0, client.jsonCall("GET", "/api/contacts?type=SUPPLIER", token).body<List<Contact>>().count { it.id == id })

        // Every field changes, including the type to BOTH, so the equality check below covers a
        // full overwrite.
        val edited = Contact(id, "$name B", "060", null, ContactType.BOTH, "vip", 25f)
        assertEquals(HttpStatusCode.OK, client.jsonCall("PUT", "/api/contacts/$id", token, edited).status)
        assertEquals(edited, client.jsonCall("GET", "/api/contacts/$id", token).body<Contact>())

        assertEquals(HttpStatusCode.OK, client.jsonCall("DELETE", "/api/contacts/$id", token).status)
        // After DELETE, the same id answers 404 rather than returning an empty contact.
        assertEquals(HttpStatusCode.NotFound, client.jsonCall("GET", "/api/contacts/$id", token).status)
    }

    @Test
    fun customerStatementMatchesBalanceAndABouncedChequePaysNothing() = serverTest { client ->
        val token = client.login()
        val t = System.nanoTime()
        val customer: Contact = client.jsonCall("POST", "/api/contacts", token,
            Contact(name = "Debtor $t", type = ContactType.CUSTOMER, openingBalance = 100f)).body()
        // One fixed past time is shared by the invoice, by the return one millisecond later, and
        // by the cheque's due date.
        val sold = 1_700_000_000_000L
        transaction {
            val invoiceId = Invoices.insert {
                it[invoiceNumber] = "INV-$t"; it[dateTime] = sold; it[totalAmount] = 500f; it[finalAmount] = 500f
                it[paymentMethod] = "DEBT"; it[sellerId] = 1; it[contactId] = customer.id
            }[Invoices.id]
            // The payment and the return are tied only to the invoice, while the cheque below is
            // tied to the contact.
            InvoicePayments.insert { it[InvoicePayments.invoiceId] = invoiceId; it[amount] = 200f; it[method] = "CASH" }
            SalesReturns.insert {
                it[returnNumber] = "RET-$t"; it[originalInvoiceId] = invoiceId; it[userId] = 1
                it[dateTime] = sold + 1; it[totalRefunded] = 50f; it[paymentMethod] = "CASH"
            }
        }
        val bank: Bank = client.jsonCall("POST", "/api/banks", token, Bank(0, "Bank $t")).body()
        val cheque: Cheque = client.jsonCall("POST", "/api/cheques", token,
            Cheque(chequeNumber = "IN$t", bankId = bank.id, amount = 100f, dueDate = sold, contactId = customer.id)).body()

        suspend fun balance() = client.jsonCall("GET", "/api/contacts/balances?type=CUSTOMER", token)
            .body<List<ContactBalance>>().single { it.contact.id == customer.id }.balance
        suspend fun statement() = client.jsonCall("GET", "/api/contacts/${customer.id}/transactions", token).body<List<FinancialTransaction>>()
        // The balance is 250 = opening 100 + invoice 500 − paid 200 − returned 50 − cheque 100,
        // and the statement's lines must add up to the same figure.
        assertEquals(250f, balance())
        assertEquals(250f, statementTotal(statement()))

        // A raw PUT whose body is the bare status name, not a JSON object, marks the cheque
        // bounced.
        client.put("/api/cheques/${cheque.id}/status") { bearerAuth(token); setBody("BOUNCED") }
        // The bounced cheque no longer counts as paid, so the balance becomes 250 + 100 = 350.
        assertEquals(350f, balance())
        val lines = statement()
        assertEquals(350f, statementTotal(lines))
        assertEquals(sold, lines.single { it.type == FinancialTransactionType.CUSTOMER_PAYMENT }.dateTime)
    }

    @Test
    fun aUserRoleTokenIsDeniedManageRoutesButListsBanks() = serverTest { client ->
        val username = "clerk${System.nanoTime()}"
        // The user is written directly with a hashed password and role USER, so signing in goes
        // through the normal password check.
        transaction {
            Users.insert {
                it[Users.username] = username; it[password] = PasswordHasher.hash("pw")
                it[fullName] = "Clerk"; it[role] = UserRole.USER.name
            }
        }
        val token = client.login(username, "pw")
        // This role may add a contact, but deleting that contact, adding a product and adding a
        // maintenance center all answer 403.
        val contact: Contact = client.jsonCall("POST", "/api/contacts", token, Contact(name = "Walk-in", type = ContactType.CUSTOMER)).body()
        assertEquals(HttpStatusCode.Forbidden, client.jsonCall("DELETE", "/api/contacts/${contact.id}", token).status)
        assertEquals(HttpStatusCode.Forbidden, client.jsonCall("POST", "/api/products", token, ProductDefinition(name = "X")).status)
        assertEquals(HttpStatusCode.Forbidden, client.jsonCall("POST", "/api/maintenance/centers", token, MaintenanceCenter(name = "X")).status)
        // Listing banks stays open to the USER role.
        assertEquals(HttpStatusCode.OK, client.jsonCall("GET", "/api/banks", token).status)
    }
}
