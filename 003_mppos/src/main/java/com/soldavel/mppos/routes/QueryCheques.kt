/*
 * Lists cheques ordered by due date, each paired with its bank's name, with optional type and
 * status filters. Both filters are added to one query with andWhere, so when both are given a row
 * must match both, and a null argument skips that filter. Each cheque row triggers its own bank
 * lookup. Stored text that is not a valid enum name falls back to a default value rather than
 * failing the row.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.database.tables.Banks
import com.soldavel.mppos.database.tables.Cheques
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.selectAll

suspend fun queryCheques(type: String?, status: String?): List<ChequeData> = dbQuery {
    val query = Cheques.selectAll()
    // Values are compared to stored enum names exactly, so "incoming" matches nothing where
    // "INCOMING" does.
    type?.let { query.andWhere { Cheques.type eq it } }
    status?.let { query.andWhere { Cheques.status eq it } }

    query.orderBy(Cheques.dueDate).mapNotNull { row ->
        val bank = Banks.selectAll().where { Banks.id eq row[Cheques.bankId] }.singleOrNull()
        // Using mapNotNull to skip rows with bad data
        try {
            // Safe Enum Conversion
            val statusEnum = try { ChequeStatus.valueOf(row[Cheques.status]) } catch (e: Exception) { ChequeStatus.PENDING }
            val typeEnum = try { ChequeType.valueOf(row[Cheques.type]) } catch (e: Exception) { ChequeType.INCOMING }

            ChequeData(
                cheque = Cheque(
                    id = row[Cheques.id],
                    chequeNumber = row[Cheques.chequeNumber],
                    bankId = row[Cheques.bankId],
                    amount = row[Cheques.amount],
                    dueDate = row[Cheques.dueDate],
                    status = statusEnum, // statusEnum is Enum
                    type = typeEnum,     // typeEnum is Enum
                    contactId = row[Cheques.contactId],
                    invoiceId = row[Cheques.invoiceId],
                    notes = row[Cheques.notes]
                ),
                bankName = bank?.get(Banks.name) ?: "Unknown Bank"
            )
        } catch (e: Exception) {
            null // Skip corrupt rows
        }
    }
}
