/*
 * Checks the model rules with plain assertions: admin permissions, per-role default permissions,
 * day-key ordering, IMEI pairing and placeholder formatting.
 */
package com.soldavel.mppos

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ModelRulesTest {
    @Test
    fun adminHoldsEveryPermissionEvenWithAnEmptySet() {
        val admin = User(username = "admin", fullName = "Administrator", role = UserRole.ADMIN)
        assertTrue(Permission.entries.all { admin.hasPermission(it) })
        assertEquals(Permission.entries.toSet(), getDefaultPermissions(UserRole.ADMIN))
    }

    @Test
    fun otherRolesHoldOnlyTheirOwnPermissions() {
        val clerk = User(username = "u", fullName = "U", role = UserRole.USER, permissions = setOf(Permission.CREATE_SALE))
        assertTrue(clerk.hasPermission(Permission.CREATE_SALE))
        assertFalse(clerk.hasPermission(Permission.MANAGE_USERS))
        assertFalse(Permission.MANAGE_USERS in getDefaultPermissions(UserRole.SUPERVISOR))
        assertTrue(Permission.MANAGE_MAINTENANCE in getDefaultPermissions(UserRole.SUPERVISOR))
        assertFalse(Permission.ADD_STOCK in getDefaultPermissions(UserRole.USER))
    }

    @Test
    fun dayKeysSortByTimeAndImeiPairsShareTheTypeCode() {
        // One day in epoch milliseconds: 24 × 60 × 60 × 1000.
        val day = 86_400_000L
        // Compares the strings that formatDate returns, so day 10 must sort before day 400 as
        // text.
        assertTrue(formatDate(10 * day) < formatDate(400 * day))
        // The two numbers share all but their last three digits. A pair is accepted when the
        // numbers differ, rejected when they are identical (90), and rejected when the leading
        // digits differ (91).
        assertTrue(isImeiPair("356938035643809", "356938035643817"))
        assertFalse(isImeiPair("356938035643809", "356938035643809"))
        assertFalse(isImeiPair("356938035643809", "490154203237518"))
        assertEquals("Price 5 of x", formatSafe("Price %s of %s", "5", "x"))
        // With no arguments left, the %s placeholder is left in the text as is.
        assertEquals("Only %s", formatSafe("Only %s"))
    }
}
