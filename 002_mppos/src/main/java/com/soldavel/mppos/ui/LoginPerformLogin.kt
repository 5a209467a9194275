/*
 * Sends the login request and applies the result to the Compose state passed in. On success it
 * stores or clears the remember-me entries and hands the response to onLoginSuccess. A rejected
 * login or a thrown error fills errorMessage, and isLoading is always reset.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.AuthResponse
import com.soldavel.mppos.LoginRequest
import com.soldavel.mppos.network.ProductApi
import com.russhwolf.settings.Settings

internal suspend fun performLogin(
    api: ProductApi,
    trimmedUsername: String,
    settings: Settings,
    onLoginSuccess: (AuthResponse) -> Unit,
    strConnError: String,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        val response = api.login(LoginRequest(trimmedUsername, password.value))
        if (response.success) {
            // Save the user name if Remember Me is checked
            if (rememberMe.value) {
                settings.putString("saved_username", trimmedUsername)
                // Only the name is kept: the settings are plain text, so no password goes there.
                settings.remove("saved_password")
                settings.putBoolean("remember_me", true)
            } else {
                // When Remember Me is off, any name saved by an earlier login is wiped too.
                settings.remove("saved_username")
                settings.remove("saved_password")
                settings.putBoolean("remember_me", false)
            }
            
            onLoginSuccess(response)
        } else {
            errorMessage.value = response.message
        }
    } catch (e: Throwable) {
        errorMessage.value = "$strConnError: ${e.message}"
    } finally {
        isLoading.value = false
    }
}
