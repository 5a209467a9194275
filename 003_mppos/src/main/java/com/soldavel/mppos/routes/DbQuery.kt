package com.soldavel.mppos.routes

import com.soldavel.mppos.database.DatabaseFactory
import org.jetbrains.exposed.v1.core.Transaction

/**
 * Forwards to DatabaseFactory.dbQuery so route code can call it without a qualifier.
 */
suspend fun <T> dbQuery(block: suspend Transaction.() -> T): T = DatabaseFactory.dbQuery(block)
