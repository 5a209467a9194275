/*
 * The logged-in user model, with the single permission check that screens and the sidebar rely on.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * permissions is the merged set the server computed at login (role defaults plus the user's own).
 */
@Serializable
data class User(
    val id: Int = 0,
    val username: String,
    val password: String? = null,
    val fullName: String,
    val role: UserRole,
    val isActive: Boolean = true,
    val permissions: Set<Permission> = emptySet()
) {
    /**
     * ADMIN passes every check even with an empty set. Any other role needs the permission in its
     * set: a SUPERVISOR without it gets false.
     */
    fun hasPermission(permission: Permission): Boolean = role == UserRole.ADMIN || permission in permissions
}
