/*
 * Defines a closed set of navigation destinations as singleton objects. Each one bundles a route
 * string, a title string resource, an icon, a navigation category and the permission tied to it.
 * Because the class is sealed, the compiler knows every destination, so a `when` over Screen can
 * be exhaustive without an `else` branch. The nineteen objects split into SALES (six), INVENTORY
 * (five), FINANCIAL (three) and ADMIN (five).
 */
package com.soldavel.mppos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector

import com.soldavel.mppos.Permission

import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.adjustment_title
import fenriria.app.shared.generated.resources.backup_title
import fenriria.app.shared.generated.resources.cheques_title
import fenriria.app.shared.generated.resources.expenses_title
import fenriria.app.shared.generated.resources.inventory_title
import fenriria.app.shared.generated.resources.reports_title
import fenriria.app.shared.generated.resources.screen_add_stock
import fenriria.app.shared.generated.resources.screen_dashboard
import fenriria.app.shared.generated.resources.screen_maintenance
import fenriria.app.shared.generated.resources.screen_product_detail
import fenriria.app.shared.generated.resources.screen_products
import fenriria.app.shared.generated.resources.screen_quick_sale
import fenriria.app.shared.generated.resources.screen_returns
import fenriria.app.shared.generated.resources.screen_sales
import fenriria.app.shared.generated.resources.screen_suppliers
import fenriria.app.shared.generated.resources.screen_warranty
import fenriria.app.shared.generated.resources.settings_title
import fenriria.app.shared.generated.resources.users_permission_level
import fenriria.app.shared.generated.resources.users_title

import org.jetbrains.compose.resources.StringResource

/**
 * The constructor stores five values that stay fixed for the life of each object.
 * `requiredPermission` defaults to null, but every object below passes a permission, so none of
 * these destinations holds null. All the route strings below are distinct, so a route identifies
 * exactly one object.
 */
sealed class Screen(
    val route: String,
    val titleRes: StringResource,
    val icon: ImageVector,
    val category: NavCategory,
    val requiredPermission: Permission? = null
) {
    /**
     * The route is "main" rather than a form of the object name, so code that looks up this screen
     * by route must use "main". Being a `data object`, its `toString()` returns "Dashboard" and
     * equality is by type.
     */
    data object Dashboard : Screen(
        "main", Res.string.screen_dashboard, Icons.Default.Dashboard, NavCategory.SALES, Permission.VIEW_DASHBOARD
    )
    /**
     * Shares `Permission.CREATE_SALE` with Sales, so any check on that permission applies to both
     * screens together.
     */
    data object QuickSale : Screen(
        "quick_sale", Res.string.screen_quick_sale, Icons.Default.Bolt, NavCategory.SALES, Permission.CREATE_SALE
    )
    data object Maintenance : Screen(
        "maintenance", Res.string.screen_maintenance, Icons.Default.Build, NavCategory.SALES, Permission.VIEW_MAINTENANCE
    )
    data object Warranty : Screen(
        "warranty", Res.string.screen_warranty, Icons.Default.VerifiedUser, NavCategory.SALES, Permission.VIEW_WARRANTY
    )
    /**
     * This is the only object here that takes its icon from `Icons.AutoMirrored`, so the icon
     * flips in right-to-left layouts. The others use `Icons.Default`.
     */
    data object Returns : Screen(
        "returns", Res.string.screen_returns, Icons.AutoMirrored.Filled.AssignmentReturn, NavCategory.SALES, Permission.PROCESS_RETURN
    )
    /**
     * Starts the INVENTORY group. The order of declaration matches the order of the groups, but
     * the class itself does not sort by category.
     */
    data object Products : Screen(
        "products", Res.string.screen_products, Icons.Default.Category, NavCategory.INVENTORY, Permission.VIEW_PRODUCTS
    )
    data object Inventory : Screen(
        "inventory", Res.string.inventory_title, Icons.Default.Inventory, NavCategory.INVENTORY, Permission.VIEW_INVENTORY
    )
    data object Adjustment : Screen(
        "adjustment", Res.string.adjustment_title, Icons.Default.SettingsSuggest, NavCategory.INVENTORY, Permission.ADJUST_INVENTORY
    )
    /**
     * Its title comes from `screen_product_detail`, not from a resource named after adding a
     * product. Unlike Products, which needs VIEW_PRODUCTS, it requires MANAGE_PRODUCTS.
     */
    data object AddProduct : Screen(
        "add_product", Res.string.screen_product_detail, Icons.Default.Edit, NavCategory.INVENTORY, Permission.MANAGE_PRODUCTS
    )
    data object AddStock : Screen(
        "add_stock", Res.string.screen_add_stock, Icons.Default.AddBox, NavCategory.INVENTORY, Permission.ADD_STOCK
    )
    /**
     * The route is "contacts" even though the object is named Suppliers. Route lookups must use
     * "contacts".
     */
    data object Suppliers : Screen(
        "contacts", Res.string.screen_suppliers, Icons.Default.AccountBalance, NavCategory.FINANCIAL, Permission.VIEW_ACCOUNTS
    )
    data object Cheques : Screen(
        "cheques", Res.string.cheques_title, Icons.Default.Payments, NavCategory.FINANCIAL, Permission.VIEW_CHEQUES
    )
    data object Expenses : Screen(
        "expenses", Res.string.expenses_title, Icons.Default.MoneyOff, NavCategory.FINANCIAL, Permission.VIEW_EXPENSES
    )
    /**
     * Sits in the SALES category but is declared after the FINANCIAL objects. Code that walks the
     * subclasses in declaration order would not find all SALES screens next to each other.
     */
    data object Sales : Screen(
        "sales", Res.string.screen_sales, Icons.Default.ShoppingCart, NavCategory.SALES, Permission.CREATE_SALE
    )
    /**
     * Starts the ADMIN group. Each ADMIN object needs its own management or reporting permission.
     */
    data object StoreSettings : Screen(
        "store_settings", Res.string.settings_title, Icons.Default.Store, NavCategory.ADMIN, Permission.MANAGE_SETTINGS
    )
    data object Reports : Screen(
        "reports", Res.string.reports_title, Icons.Default.Assessment, NavCategory.ADMIN, Permission.VIEW_REPORTS
    )
    data object Backup : Screen(
        "backup", Res.string.backup_title, Icons.Default.SettingsBackupRestore, NavCategory.ADMIN, Permission.MANAGE_BACKUP
    )
    /**
     * Users and Permissions both require MANAGE_USERS, so holding that one permission covers both
     * destinations.
     */
    data object Users : Screen(
        "users", Res.string.users_title, Icons.Default.People, NavCategory.ADMIN, Permission.MANAGE_USERS
    )
    /**
     * Its title reuses `users_permission_level` rather than a title resource of its own.
     */
    data object Permissions : Screen(
        "permissions", Res.string.users_permission_level, Icons.Default.Security, NavCategory.ADMIN, Permission.MANAGE_USERS
    )
}
