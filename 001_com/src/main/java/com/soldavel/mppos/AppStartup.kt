/*
 * Loads the license status when a user is already signed in, opens the socket connection, then
 * handles each incoming message: notifications show as long, dismissible snackbars, and the
 * APP_RELOAD command signs the user out.
 */
package com.soldavel.mppos

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.network.SocketManager
import com.soldavel.mppos.ui.Screen
import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runAppStartup(
    currentUser: MutableState<User?>,
    licenseStatus: MutableState<LicenseStatus?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    settings: Settings,
    isExpired: Boolean,
    navigationStack: MutableState<List<Screen>>,
) {
    // With no signed-in user, licenseStatus is left as it was.
    if (currentUser.value != null) {
        // Failures while fetching or storing the license status are ignored.
        runCatching { licenseStatus.value = ProductApi().getLicenseStatus() }
    }

    SocketManager.connect()

    // collect suspends here while messages keep arriving, so this function returns only when the
    // flow completes.
    SocketManager.messages.collect { msg ->
        when (msg.type) {
            SocketMessageType.NOTIFICATION -> {
                // showSnackbar suspends until the snackbar is dismissed or times out, so it runs
                // in its own coroutine to keep collecting.
                scope.launch {
                    snackbarHostState.showSnackbar(
                        message  = "${msg.title}: ${msg.payload}",
                        duration = SnackbarDuration.Long,
                        actionLabel = null,
                        withDismissAction = true,
                    )
                }
            }
            SocketMessageType.COMMAND -> {
                if (msg.payload == "APP_RELOAD") {
                    handleLogout(settings, currentUser, isExpired, navigationStack)
                }
            }
            else -> {}
        }
    }
}
