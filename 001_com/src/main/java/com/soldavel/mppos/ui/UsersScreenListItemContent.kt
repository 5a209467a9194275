package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.soldavel.mppos.User

class UsersScreenListItemContent(
    private val items: List<Any?>,
    private val selectedUserState: MutableState<User?>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val fullNameState: MutableState<String>,
    private val roleState: MutableState<String>,
    private val isActiveState: MutableState<Boolean>,
    private val userPermissionsState: MutableState<Map<String, FeaturePermission>>,
    private val showEditDialogState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(self: LazyItemScope, index: Int) {
        // Every item must be a User; any other type throws a ClassCastException here.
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
        // Drawn after every item, the last one included.
        HorizontalDivider()
    }
}
