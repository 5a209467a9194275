/*
 * Enumerates the serializable permissions that roles grant, mostly as VIEW_ and MANAGE_ pairs per
 * area.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Serialization stores these constants by name, so renaming one changes the encoded value.
 */
@Serializable
enum class Permission {
    VIEW_DASHBOARD, CREATE_SALE, PROCESS_RETURN, VIEW_WARRANTY,
    VIEW_PRODUCTS, MANAGE_PRODUCTS, ADD_STOCK,
    VIEW_INVENTORY, ADJUST_INVENTORY,
    VIEW_ACCOUNTS, MANAGE_ACCOUNTS,
    VIEW_CHEQUES, MANAGE_CHEQUES,
    VIEW_EXPENSES, MANAGE_EXPENSES,
    VIEW_REPORTS, MANAGE_USERS, MANAGE_SETTINGS,
    VIEW_COST_PRICE,
    MANAGE_BACKUP,
    VIEW_MAINTENANCE, MANAGE_MAINTENANCE
}
