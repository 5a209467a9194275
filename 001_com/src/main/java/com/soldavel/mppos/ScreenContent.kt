/*
 * Routes the current Screen to its composable and adapts the caller's navigation callbacks to each
 * screen's parameters. onNavigate takes an optional product, but only the paths into AddProduct
 * ever pass a non-null one, and AddProduct reads it back as editingProduct. Most screens get only
 * onBack. AddProduct instead calls handleBack directly on navigationStack, which it is the only
 * branch to receive. The return flow is threaded through here without being handled: Warranty
 * raises an IMEI through onNavigateToReturn, and Returns receives returnPrefillImei and signals
 * onReturnImeiUsed.
 */
package com.soldavel.mppos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ui.AddProductScreen
import com.soldavel.mppos.ui.AddStockItemScreen
import com.soldavel.mppos.ui.BackupScreen
import com.soldavel.mppos.ui.ChequeManagementScreen
import com.soldavel.mppos.ui.ContactAccountsScreen
import com.soldavel.mppos.ui.DashboardScreen
import com.soldavel.mppos.ui.ExpenseScreen
import com.soldavel.mppos.ui.InventoryAdjustmentScreen
import com.soldavel.mppos.ui.InventoryScreen
import com.soldavel.mppos.ui.MaintenanceScreen
import com.soldavel.mppos.ui.PermissionsScreen
import com.soldavel.mppos.ui.ProductListScreen
import com.soldavel.mppos.ui.QuickSaleScreen
import com.soldavel.mppos.ui.ReportsScreen
import com.soldavel.mppos.ui.ReturnScreen
import com.soldavel.mppos.ui.SalesScreen
import com.soldavel.mppos.ui.Screen
import com.soldavel.mppos.ui.StoreSettingsScreen
import com.soldavel.mppos.ui.UsersScreen
import com.soldavel.mppos.ui.WarrantyScreen

// Picks which screen to show for the current navigation entry and wires up its callbacks.
@Composable
internal fun ScreenContent(
    navigationStack: MutableState<List<Screen>>,
    screen: Screen,
    user: User,
    editingProduct: ProductDefinition?,
    onNavigate: (Screen, editProduct: ProductDefinition?) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    returnPrefillImei: String? = null,
    onReturnImeiUsed: () -> Unit = {},
    onNavigateToReturn: (imei: String) -> Unit = {},
    onActivated: () -> Unit = {}
) {
    // Only Dashboard, Sales, QuickSale, AddStock, Inventory and Users receive the logged-in user.
    // The other screens get no user from here.
    when (screen) {
        // Dashboard navigation never carries a product, so AddProduct opened from there is always
        // blank.
        Screen.Dashboard -> DashboardScreen(user, { screen -> onNavigate(screen, null) }, onLogout)
        Screen.Sales -> SalesScreen(user, onBack)
        // The screen's add-new-product action opens a blank product editor. When the editor
        // closes, control comes back through the navigation stack.
        Screen.QuickSale -> QuickSaleScreen(user, onBack, onAddNewProduct = { onNavigate(Screen.AddProduct, null) })
        // The prefilled IMEI comes from outside this screen, for example from Warranty's
        // onNavigateToReturn, and onReturnImeiUsed reports when it has been used.
        Screen.Returns -> ReturnScreen(onBack, prefillImei = returnPrefillImei, onImeiUsed = onReturnImeiUsed)
        // Warranty receives only the callback. The IMEI it reports is handed to the caller, not
        // kept here.
        Screen.Warranty -> WarrantyScreen(onBack, onNavigateToReturn = onNavigateToReturn)
        Screen.Maintenance -> MaintenanceScreen(onBack)
        // Tapping a product opens the editor with that product, and the add action passes null so
        // the editor starts blank.
        Screen.Products -> ProductListScreen({ product -> onNavigate(Screen.AddProduct, product) }, { onNavigate(Screen.AddProduct, null) }, onBack)
        // Both the back and the finish callbacks call handleBack on navigationStack directly
        // instead of onBack, so leaving the editor either way takes the same path.
        Screen.AddProduct -> AddProductScreen(editingProduct, { handleBack(navigationStack) }) { handleBack(navigationStack) }
        // Finishing an add returns to the previous screen, just like backing out.
        Screen.AddStock -> AddStockItemScreen(
            user = user,
            onBack = onBack,
            onStockAdded = onBack,
            onManageProducts = { onNavigate(Screen.AddProduct, null) }
        )
        // From here to StoreSettings each screen is given just a way back, plus the user where it
        // needs one.
        Screen.Inventory -> InventoryScreen(user, onBack)
        Screen.Adjustment -> InventoryAdjustmentScreen(onBack)
        Screen.Suppliers -> ContactAccountsScreen(onBack)
        Screen.Cheques -> ChequeManagementScreen(onBack)
        Screen.Expenses -> ExpenseScreen(onBack)
        Screen.Reports -> ReportsScreen(onBack)
        Screen.Users -> UsersScreen(user, onBack)
        Screen.Permissions -> PermissionsScreen(onBack)
        // BackupScreen is given no callbacks, so no back or navigation action is passed to it from
        // here.
        Screen.Backup -> BackupScreen()
        // onActivated goes only to StoreSettings, the one screen the sidebar leaves enabled while
        // the app is locked.
        Screen.StoreSettings -> StoreSettingsScreen(onBack, onActivated)
    }
}
