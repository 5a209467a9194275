/*
 * Loads a map from role name to permission list through ProductApi once, keeps it in local Compose
 * state, and lets the user edit it. The user edits it through one card of toggle chips for each of
 * two roles. Each chip tap builds a new set for that role, and the screen swaps a fresh map into
 * state. Nothing is sent until Save, which posts the whole map back. The isLoading, isLoaded,
 * isSaving and errorMessage flags decide what is shown: a spinner, the grid, the Save button, or
 * an error in the bottom bar. Save can only run after a successful load.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.soldavel.mppos.Permission
import com.soldavel.mppos.UserRole
import com.soldavel.mppos.network.ProductApi

import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.perm_add_stock
import fenriria.app.shared.generated.resources.perm_adjust_inventory
import fenriria.app.shared.generated.resources.perm_create_sale
import fenriria.app.shared.generated.resources.perm_manage_accounts
import fenriria.app.shared.generated.resources.perm_manage_backup
import fenriria.app.shared.generated.resources.perm_manage_cheques
import fenriria.app.shared.generated.resources.perm_manage_expenses
import fenriria.app.shared.generated.resources.perm_manage_products
import fenriria.app.shared.generated.resources.perm_manage_settings
import fenriria.app.shared.generated.resources.perm_manage_users
import fenriria.app.shared.generated.resources.perm_process_return
import fenriria.app.shared.generated.resources.perm_view_accounts
import fenriria.app.shared.generated.resources.perm_view_cheques
import fenriria.app.shared.generated.resources.perm_view_cost_price
import fenriria.app.shared.generated.resources.perm_view_dashboard
import fenriria.app.shared.generated.resources.perm_view_expenses
import fenriria.app.shared.generated.resources.perm_view_inventory
import fenriria.app.shared.generated.resources.perm_view_products
import fenriria.app.shared.generated.resources.perm_view_reports
import fenriria.app.shared.generated.resources.perm_view_warranty

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps a single ProductApi across recompositions. A new one is created only when the
    // screen enters composition again.
    val api = remember { ProductApi() }
    // Keys are UserRole names as produced by role.name. Edits never mutate this map in place. They
    // assign a new map, so Compose sees the change and recomposes.
    var rolePermissions by remember { mutableStateOf<Map<String, List<Permission>>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    // This differs from isLoading. isLoading becomes false after both success and failure, but
    // isLoaded becomes true only after a successful fetch.
    var isLoaded by remember { mutableStateOf(false) }
    // Both load and save failures write here, and the bottom bar shows it. Only a successful save
    // clears it. A null exception message also clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition. On failure the map stays empty and its error
    // shows; Save is offered only once the map has loaded, so that empty map is never sent.
    LaunchedEffect(Unit) {
        try {
            // The server result replaces the whole map. A role with no key in it is shown with no
            // chips selected.
            rolePermissions = api.getRolePermissions()
            isLoaded = true
        } catch (e: Throwable) {
            e.printStackTrace()
            errorMessage = e.message
        }
        // This runs on both paths, so the grid appears even after a failed load. In that case the
        // cards show no selections and there is no Save button.
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = PermissionsScreenSingletons.roleDefaultsTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = PermissionsScreenSingletons.backIcon)
                },
                actions = {
                    if (isSaving) {
                        // While isSaving is true, the Save button is not composed at all. This
                        // stops a second save from starting until the first has finished.
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    } else if (isLoaded) {
                        IconButton(onClick = {
                            scope.launch {
                                isSaving = true
                                try {
                                    // The whole map is sent, including entries for roles this
                                    // screen does not show, exactly as loaded. Chip edits live
                                    // only in local state until this call returns without
                                    // throwing.
                                    api.updateRolePermissions(rolePermissions)
                                    // This clears an error left by an earlier failed save, once a
                                    // retry succeeds.
                                    errorMessage = null
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    errorMessage = e.message
                                }
                                // Reached even when the request throws, because the catch keeps
                                // the error for the screen. The button always comes back.
                                isSaving = false
                            }
                        }, content = PermissionsScreenSingletons.saveIcon)
                    }
                }
            )
        },
        bottomBar = { errorMessage?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
    ) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Adaptive(350.dp) fits as many columns as allow each one at least 350dp. For example,
            // a 768dp inner width holds two columns, since 350 + 16 + 350 = 716 ≤ 768. Below 716dp
            // the two role cards stack vertically.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(350.dp),
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Only supervisor and user roles are configured here
                val rolesToConfig = listOf(UserRole.SUPERVISOR, UserRole.USER)

                rolesToConfig.forEach { role ->
                    item {
                        // A missing role key falls back to an empty set. Converting the list to a
                        // set also collapses any duplicate permissions the server returned.
                        val currentPerms = rolePermissions[role.name]?.toSet() ?: emptySet()

                        RolePermissionCard(
                            role = role,
                            currentPermissions = currentPerms,
                            onPermissionsChanged = { newPerms ->
                                val newMap = rolePermissions.toMutableMap()
                                newMap[role.name] = newPerms.toList()
                                rolePermissions = newMap
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds no state of its own. A chip only looks toggled after the caller stores the set passed to
 * onPermissionsChanged and passes it back in as currentPermissions. Without that round trip, taps
 * would have no visible effect.
 */
@Composable
fun RolePermissionCard(
    role: UserRole,
    currentPermissions: Set<Permission>,
    onPermissionsChanged: (Set<Permission>) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = role.name,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip is shown for every Permission constant, in enum declaration order. A
                // newly added constant therefore appears here with no change to this code.
                Permission.entries.forEach { permission ->
                    val isSelected = permission in currentPermissions
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            val newSet = if (permission in currentPermissions) {
                                // For example, if currentPermissions is {VIEW_DASHBOARD,
                                // CREATE_SALE}, tapping CREATE_SALE yields {VIEW_DASHBOARD}.
                                // Tapping ADD_STOCK instead yields all three.
                                currentPermissions - permission
                            } else {
                                currentPermissions + permission
                            }
                            onPermissionsChanged(newSet)
                        },
                        label = {
                            Text(text = getPermissionLabel(permission), style = MaterialTheme.typography.labelSmall)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Maps each Permission to its string resource for the current locale. It must be called from
 * composition because stringResource is composable. A constant without a branch falls back to its
 * enum name, so the chip still gets a label.
 */
@Composable
fun getPermissionLabel(permission: Permission): String {
    return when (permission) {
        Permission.VIEW_DASHBOARD -> stringResource(Res.string.perm_view_dashboard)
        Permission.CREATE_SALE -> stringResource(Res.string.perm_create_sale)
        Permission.PROCESS_RETURN -> stringResource(Res.string.perm_process_return)
        Permission.VIEW_WARRANTY -> stringResource(Res.string.perm_view_warranty)
        Permission.VIEW_PRODUCTS -> stringResource(Res.string.perm_view_products)
        Permission.MANAGE_PRODUCTS -> stringResource(Res.string.perm_manage_products)
        Permission.ADD_STOCK -> stringResource(Res.string.perm_add_stock)
        Permission.VIEW_INVENTORY -> stringResource(Res.string.perm_view_inventory)
        Permission.ADJUST_INVENTORY -> stringResource(Res.string.perm_adjust_inventory)
        Permission.VIEW_ACCOUNTS -> stringResource(Res.string.perm_view_accounts)
        Permission.MANAGE_ACCOUNTS -> stringResource(Res.string.perm_manage_accounts)
        Permission.VIEW_CHEQUES -> stringResource(Res.string.perm_view_cheques)
        Permission.MANAGE_CHEQUES -> stringResource(Res.string.perm_manage_cheques)
        Permission.VIEW_EXPENSES -> stringResource(Res.string.perm_view_expenses)
        Permission.MANAGE_EXPENSES -> stringResource(Res.string.perm_manage_expenses)
        Permission.VIEW_REPORTS -> stringResource(Res.string.perm_view_reports)
        Permission.MANAGE_USERS -> stringResource(Res.string.perm_manage_users)
        Permission.MANAGE_SETTINGS -> stringResource(Res.string.perm_manage_settings)
        Permission.VIEW_COST_PRICE -> stringResource(Res.string.perm_view_cost_price)
        Permission.MANAGE_BACKUP -> stringResource(Res.string.perm_manage_backup)
        else -> permission.name
    }
}
