/*
 * Gives each user role its default permission set: admin receives every Permission constant,
 * supervisor a fixed subset, and user a smaller view-focused subset.
 */
package com.soldavel.mppos

fun getDefaultPermissions(role: UserRole): Set<Permission> = when (role) {
    // Permission.entries follows the enum, so any constant added later reaches ADMIN
    // automatically; SUPERVISOR and USER need manual updates.
    UserRole.ADMIN -> Permission.entries.toSet()
    // Supervisors may view cost prices and manage maintenance, but they hold no other MANAGE_
    // permission.
    UserRole.SUPERVISOR -> setOf(
        Permission.VIEW_DASHBOARD, Permission.CREATE_SALE, Permission.PROCESS_RETURN,
        Permission.VIEW_WARRANTY, Permission.VIEW_PRODUCTS, Permission.ADD_STOCK,
        Permission.VIEW_INVENTORY, Permission.VIEW_ACCOUNTS, Permission.VIEW_CHEQUES,
        Permission.VIEW_EXPENSES, Permission.VIEW_REPORTS, Permission.VIEW_COST_PRICE,
        Permission.VIEW_MAINTENANCE, Permission.MANAGE_MAINTENANCE
    )
    UserRole.USER -> setOf(
        Permission.VIEW_DASHBOARD, Permission.CREATE_SALE, Permission.VIEW_WARRANTY,
        Permission.VIEW_PRODUCTS, Permission.VIEW_INVENTORY, Permission.VIEW_MAINTENANCE
    )
}
