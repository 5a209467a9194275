/*
 * The user roles; ADMIN bypasses permission checks in User.hasPermission.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class UserRole { ADMIN, SUPERVISOR, USER }
