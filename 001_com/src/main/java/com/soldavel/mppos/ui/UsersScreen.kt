/*
 * Shows a list of users and lets an admin create or edit them through ProductApi, as a Compose
 * screen. UsersScreen keeps the edit form in remembered state variables. The add button, or a
 * card's edit button, fills those variables and opens the edit dialog. Save builds a User from
 * them, sends it with api.saveUser, then closes the dialog and reloads the list. The permissions
 * dialog writes to the same userPermissions set that Save reads, so the two dialogs have to share
 * that state. UserCard only renders one user and reports its edit tap through a callback.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Surface
import com.soldavel.mppos.Permission
import com.soldavel.mppos.User
import com.soldavel.mppos.UserRole
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.theme.SuccessGreen
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.edit
import fenriria.app.shared.generated.resources.login_password
import fenriria.app.shared.generated.resources.login_username
import fenriria.app.shared.generated.resources.permissions_close
import fenriria.app.shared.generated.resources.permissions_configuration
import fenriria.app.shared.generated.resources.users_active_checkbox
import fenriria.app.shared.generated.resources.users_active_label
import fenriria.app.shared.generated.resources.users_add_new
import fenriria.app.shared.generated.resources.users_create_new
import fenriria.app.shared.generated.resources.users_full_name
import fenriria.app.shared.generated.resources.users_inactive_label
import fenriria.app.shared.generated.resources.users_manage_permissions
import fenriria.app.shared.generated.resources.users_management_title
import fenriria.app.shared.generated.resources.users_permission_level
import fenriria.app.shared.generated.resources.users_role_prefix
import fenriria.app.shared.generated.resources.users_update_profile
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Composable entry point that owns all list, selection and form state. The two dialogs are drawn
 * after the Scaffold, so they appear above the list whenever their flags are true.
 */
@Composable
fun UsersScreen(currentUser: User, onBack: () -> Unit) {
    // Starts empty and stays empty until refreshUsers assigns it, so the first frame shows no
    // cards.
    var users by remember { mutableStateOf<List<User>>(emptyList()) }
    // Null means the dialog is in create mode. The same check picks the dialog title and which
    // branch Save takes.
    var selectedUser by remember { mutableStateOf<User?>(null) }
    var showEditDialog by remember { mutableStateOf(false) }

    // Temporary states for editing/adding
    var username by remember { mutableStateOf("") }
    // Kept blank when editing an existing user. On Save, a blank value keeps the stored password
    // instead of overwriting it.
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(UserRole.USER) }
    var isActive by remember { mutableStateOf(true) }
    // An immutable Set that is replaced on every toggle rather than mutated in place. Assigning a
    // new set to the state is what triggers recomposition of the switches.
    var userPermissions by remember { mutableStateOf(emptySet<Permission>()) }

    // Separate from showEditDialog, so both dialogs can be open at once, with the permissions
    // dialog drawn on top.
    var showPermissionsDialog by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // Remembered so that one ProductApi instance is reused across recompositions instead of being
    // built on every frame.
    val api = remember { ProductApi() }

    // Admins see every user; everyone else only sees themselves
    fun refreshUsers() {
        // The admin path is asynchronous: the list changes only when getUsers returns. On failure
        // the stack trace is printed and the previous list stays on screen.
        if (currentUser.role == UserRole.ADMIN) {
            scope.launch {
                try { users = api.getUsers() } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } else {
            // The non-admin path makes no network call and sets the list at once.
            users = listOf(currentUser)
        }
    }

    // A Unit key runs the load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshUsers()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.users_management_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text(stringResource(Res.string.cancel)) }
                },
                actions = {
                    if (currentUser.role == UserRole.ADMIN) {
                        // Clears every form field back to its default before opening the dialog,
                        // so values from an earlier edit do not carry into a new user. Setting
                        // selectedUser to null switches the dialog to create mode.
                        Button(onClick = {
                            selectedUser = null
                            username = ""
                            password = ""
                            fullName = ""
                            role = UserRole.USER
                            isActive = true
                            userPermissions = emptySet()
                            showEditDialog = true
                        }) {
                            Text(stringResource(Res.string.users_add_new))
                        }
                    }
                }
            )
        }
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Chooses a grid above 800dp of width. For example, at 1000dp the grid has 968dp after
            // padding, and Adaptive(300dp) with 16dp spacing fits (968+16)/(300+16) = 3 columns.
            val isWide = maxWidth > 800.dp

            if (isWide) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 300.dp),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The edit lambda here matches the one in the LazyColumn branch. A change to
                    // how the form is filled must be made in both places.
                    items(users) { user ->
                        UserCard(user = user) {
                            selectedUser = user
                            username = user.username
                            // The password field is blanked rather than filled with the stored
                            // one, which ties in with the keep-if-blank rule on Save.
                            password = ""
                            fullName = user.fullName
                            role = user.role
                            isActive = user.isActive
                            // toMutableSet makes a new set, so the form state is never the same
                            // object as user.permissions.
                            userPermissions = user.permissions.toMutableSet()
                            showEditDialog = true
                        }
                    }
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Narrow layout: a single column of cards with no content padding, holding the
                    // same items as the grid.
                    items(users) { user ->
                        UserCard(user = user) {
                            selectedUser = user
                            username = user.username
                            password = ""
                            fullName = user.fullName
                            role = user.role
                            isActive = user.isActive
                            userPermissions = user.permissions.toMutableSet()
                            showEditDialog = true
                        }
                    }
                }
            }
        }
    }

    // The edit dialog reads and writes only the shared form variables. Dismissing it discards
    // nothing, so the values stay until Add or Edit overwrites them.
    if (showEditDialog) {
        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        try {
                            // Create mode builds a fresh User from the form fields alone.
                            val userToSave = if (selectedUser == null) {
                                User(
                                    username = username,
                                    password = password,
                                    fullName = fullName,
                                    role = role,
                                    isActive = isActive,
                                    permissions = userPermissions
                                )
                            } else {
                                // Edit mode copies the selected user, so any User fields not in
                                // the form keep their current values.
                                selectedUser!!.copy(
                                    username = username,
                                    password = if (password.isEmpty()) selectedUser!!.password else password,
                                    fullName = fullName,
                                    role = role,
                                    isActive = isActive,
                                    permissions = userPermissions
                                )
                            }
                            // saveUser suspends. If it throws, the two lines below are skipped, so
                            // the dialog stays open with the entered values and only the stack
                            // trace is printed.
                            api.saveUser(userToSave)
                            showEditDialog = false
                            // Reloads after a successful save. For a non-admin this resets the
                            // list to currentUser as it was passed into the screen.
                            refreshUsers()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }) {
                    Text(stringResource(Res.string.add_save))
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog = false }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(if (selectedUser == null) stringResource(Res.string.users_create_new) else stringResource(Res.string.users_update_profile)) },
            text = {
                Column(modifier = Modifier.widthIn(min = 300.dp)) {
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        label = { Text(stringResource(Res.string.login_username)) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Masked input. Leaving it empty while editing keeps the existing password.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(stringResource(Res.string.login_password)) },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        visualTransformation = PasswordVisualTransformation()
                    )
                    OutlinedTextField(
                        value = fullName,
                        onValueChange = { fullName = it },
                        label = { Text(stringResource(Res.string.users_full_name)) },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )

                    // Role, active flag and permissions are editable only by admins. For a
                    // non-admin, the values loaded from the selected user pass through to Save
                    // unchanged.
                    if (currentUser.role == UserRole.ADMIN) {
                        Text(stringResource(Res.string.users_permission_level), modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.labelMedium)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            // One radio button per UserRole entry, in declaration order. Selecting
                            // one only updates the role state until Save.
                            UserRole.entries.forEach { r ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    RadioButton(selected = role == r, onClick = { role = r })
                                    // Builds the label from the enum name: ADMIN becomes "admin"
                                    // and then "Admin".
                                    Text(r.name.lowercase().replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Switch(
                                checked = isActive,
                                onCheckedChange = { isActive = it },
                                modifier = Modifier.padding(end = 8.dp)
                            )
                            Text(stringResource(Res.string.users_active_checkbox))
                        }

                        // Opens the permissions dialog without closing the edit dialog, so the
                        // user returns to the same form afterwards.
                        Button(
                            onClick = { showPermissionsDialog = true },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer)
                        ) {
                            Text(stringResource(Res.string.users_manage_permissions))
                        }
                    }
                }
            }
        )
    }

    // Toggles here change userPermissions immediately, but nothing is sent to the server. Close
    // only hides this dialog, and the edit dialog's Save is what persists the set.
    if (showPermissionsDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionsDialog = false },
            confirmButton = {
                Button(onClick = { showPermissionsDialog = false }) {
                    Text(stringResource(Res.string.permissions_close))
                }
            },
            title = { Text(stringResource(Res.string.permissions_configuration)) },
            text = {
                Box(modifier = Modifier.heightIn(max = 400.dp)) {
                    LazyColumn {
                        // Adds one item per Permission entry through forEach and item, so the list
                        // always covers every defined permission.
                        Permission.entries.forEach { perm ->
                            item {
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // A row tap flips membership: with {A}, tapping A gives
                                        // the empty set, and tapping it again gives {A}.
                                        userPermissions = if (userPermissions.contains(perm)) {
                                            userPermissions.minus(perm)
                                        } else {
                                            userPermissions.plus(perm)
                                        }
                                    },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // Recomputed from the current set on each recomposition, so
                                    // the row tap and the switch always agree.
                                    val isChecked = userPermissions.contains(perm)
                                    // The switch sets membership from its new checked value
                                    // instead of flipping it, which gives the same result as the
                                    // row tap for a single change.
                                    Switch(
                                        checked = isChecked,
                                        onCheckedChange = {
                                            userPermissions = if (it) {
                                                userPermissions.plus(perm)
                                            } else {
                                                userPermissions.minus(perm)
                                            }
                                        },
                                        modifier = Modifier.padding(end = 8.dp)
                                    )
                                    Text(getPermissionLabel(perm), style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Read-only card for one user. The only interaction is the edit button, which calls onEdit so that
 * UsersScreen can fill its form.
 */
@Composable
fun UserCard(user: User, onEdit: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(user.fullName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Status badge whose background and text colour both follow isActive.
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = if (user.isActive) Color(0xFFE8F5E9) else Color(0xFFFFEBEE)
                ) {
                    Text(
                        if (user.isActive) " ${stringResource(Res.string.users_active_label)} " else " ${stringResource(Res.string.users_inactive_label)} ",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (user.isActive) SuccessGreen else Color.Red
                    )
                }
            }
            // The username is shown with an "@" in front, under the full name.
            Text("@" + user.username, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(), 
                horizontalArrangement = Arrangement.SpaceBetween, 
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The prefix and role are joined with no separator, so any spacing has to be
                // inside the users_role_prefix string.
                Text("${stringResource(Res.string.users_role_prefix)}${user.role}", style = MaterialTheme.typography.labelLarge)
                TextButton(onClick = onEdit) {
                    Text(stringResource(Res.string.edit))
                }
            }
        }
    }
}
