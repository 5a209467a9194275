package com.soldavel.mppos

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ui.Screen
import com.russhwolf.settings.Settings

/**
 * Same as LogoutAction. isExpired is fixed at construction, so later changes are never seen.
 */
internal class LogoutActionB(
    private val settings: Settings,
    private val currentUser: MutableState<User?>,
    private val isExpired: Boolean,
    private val navigationStack: MutableState<List<Screen>>,
) : () -> Unit {
    override fun invoke() {
        handleLogout(settings, currentUser, isExpired, navigationStack)
    }
}
