/*
 * Renders each lazy list row as a Material ListItem for a User, followed by a divider. The
 * headline shows the name, the supporting line shows the handle and role, and the trailing slot
 * holds an edit button. The row looks up items[index] and hands the user to three private helpers.
 * Only the trailing helper touches the caller-owned form states: it fills them from the user and
 * then flags the edit dialog open.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.edit
import fenriria.app.shared.generated.resources.users_role_prefix
import org.jetbrains.compose.resources.stringResource
import com.soldavel.mppos.Permission
import com.soldavel.mppos.User
import com.soldavel.mppos.UserRole

/**
 * Holds the item list and the form's state holders, so every row writes into the same holders that
 * the edit dialog reads.
 */
class UsersScreenListItemContent(
    private val items: List<Any?>,
    private val selectedUserState: MutableState<User?>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val fullNameState: MutableState<String>,
    private val roleState: MutableState<UserRole>,
    private val isActiveState: MutableState<Boolean>,
    private val userPermissionsState: MutableState<Set<Permission>>,
    private val showEditDialogState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(self: LazyItemScope, index: Int) {
        // A non-User entry throws ClassCastException here, and an index outside items throws.
        val user = items[index] as User
        ListItem(
            headlineContent = { UserHeadline(user) },
            supportingContent = { UserSupporting(user) },
            trailingContent = {
                UserTrailing(
                    user = user,
                    selectedUserState = selectedUserState,
                    usernameState = usernameState,
                    passwordState = passwordState,
                    fullNameState = fullNameState,
                    roleState = roleState,
                    isActiveState = isActiveState,
                    userPermissionsState = userPermissionsState,
                    showEditDialogState = showEditDialogState,
                )
            },
        )
        // The divider sits outside the ListItem, so it is drawn after every row, including the
        // last.
        HorizontalDivider()
    }
}

@Composable
private fun UserHeadline(user: User) {
    Text(user.fullName, fontWeight = FontWeight.Bold)
}

@Composable
private fun UserSupporting(user: User) {
    // Builds "@username · " followed by the localized prefix and the role. The role is
    // interpolated, so its text is whatever UserRole's toString returns. The outline color mutes
    // this line under the bold name.
    Text("@${user.username} · ${stringResource(Res.string.users_role_prefix)}${user.role}", color = MaterialTheme.colorScheme.outline)
}

/**
 * Edit loads the user into the form the way UserCard's edit does in the grid.
 */
@Composable
private fun UserTrailing(
    user: User,
    selectedUserState: MutableState<User?>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    fullNameState: MutableState<String>,
    roleState: MutableState<UserRole>,
    isActiveState: MutableState<Boolean>,
    userPermissionsState: MutableState<Set<Permission>>,
    showEditDialogState: MutableState<Boolean>,
) {
    // The password state is cleared instead of being copied from the user. The dialog flag is set
    // last, after every field already holds this user's values.
    TextButton(onClick = {
        selectedUserState.value = user
        usernameState.value = user.username
        passwordState.value = ""
        fullNameState.value = user.fullName
        roleState.value = user.role
        isActiveState.value = user.isActive
        userPermissionsState.value = user.permissions
        showEditDialogState.value = true
    }) {
        // The label comes from the shared string resources, so it follows the app's locale.
        Text(stringResource(Res.string.edit))
    }
}
