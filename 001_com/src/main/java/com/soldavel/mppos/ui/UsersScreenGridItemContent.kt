/*
 * Renders one grid cell per index as a UserCard and connects its edit action to shared form state.
 * The item comes from items by index and is cast to User. The nine MutableState holders belong to
 * the caller and are only written here, so the edit dialog shows whatever the last tapped card put
 * into them.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Permission
import com.soldavel.mppos.User
import com.soldavel.mppos.UserRole

class UsersScreenGridItemContent(
    private val items: List<Any?>,
    private val selectedUserState: MutableState<User?>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val fullNameState: MutableState<String>,
    private val roleState: MutableState<UserRole>,
    private val isActiveState: MutableState<Boolean>,
    private val userPermissionsState: MutableState<Set<Permission>>,
    private val showEditDialogState: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(self: LazyGridItemScope, index: Int) {
        // A non-User entry throws ClassCastException, and an out-of-range index throws. On edit
        // the password state is cleared instead of being copied from the user.
        val user = items[index] as User
        // Selecting a card loads the user into the edit form and opens the edit dialog
        UserCard(
            user = user,
            onEdit = {
                selectedUserState.value = user
                usernameState.value = user.username
                passwordState.value = ""
                fullNameState.value = user.fullName
                roleState.value = user.role
                isActiveState.value = user.isActive
                userPermissionsState.value = user.permissions
                showEditDialogState.value = true
            },
        )
    }
}
