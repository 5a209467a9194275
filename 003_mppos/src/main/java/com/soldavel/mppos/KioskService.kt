/*
 * Keeps the newest login token for each user in memory.
 */
package com.soldavel.mppos

import java.util.concurrent.ConcurrentHashMap

/**
 * Single-device policy: each user has one active token, the one from the newest login; an older
 * token no longer authenticates.
 */
object KioskService {
    /**
     * Keyed by user id. Writing a new token for the same user replaces the old one. The concurrent
     * map lets parallel requests read and write it without extra locking.
     */
    private val activeTokens = ConcurrentHashMap<String, String>()

    fun setActiveToken(userId: String, token: String) {
        activeTokens[userId] = token
    }

    fun getActiveToken(userId: String): String? = activeTokens[userId]
}
