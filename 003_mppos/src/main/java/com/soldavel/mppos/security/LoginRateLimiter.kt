package com.soldavel.mppos.security

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts failed logins per user name and address; five failures lock that pair for 15 minutes.
 */
object LoginRateLimiter {
    private const val MAX_ATTEMPTS = 5
    private const val LOCK_MILLIS = 15 * 60 * 1000L

    private class Attempts(var count: Int = 0, var lockedUntil: Long = 0L)

    private val attempts = ConcurrentHashMap<String, Attempts>()

    private fun key(username: String, ip: String) = "${username.lowercase()}|$ip"

    /**
     * Whether the pair is locked now, and the seconds left.
     */
    fun isLockedOut(username: String, ip: String): Pair<Boolean, Long> {
        val entry = attempts[key(username, ip)] ?: return false to 0L
        val left = entry.lockedUntil - System.currentTimeMillis()
        return if (left > 0) true to left / 1000 else false to 0L
    }

    fun recordFailedAttempt(username: String, ip: String) {
        val entry = attempts.getOrPut(key(username, ip)) { Attempts() }
        synchronized(entry) {
            entry.count++
            if (entry.count >= MAX_ATTEMPTS) {
                entry.lockedUntil = System.currentTimeMillis() + LOCK_MILLIS
                entry.count = 0
            }
        }
    }

    fun resetAttempts(username: String, ip: String) {
        attempts.remove(key(username, ip))
    }
}
