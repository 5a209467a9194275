package com.soldavel.mppos.routes

import com.soldavel.mppos.database.DatabaseFactory

suspend fun <T> dbQuery(block: suspend () -> T): T = DatabaseFactory.dbQuery(block)
