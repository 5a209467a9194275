/*
 * Sends the login request and, on success, stores the cloud tenant and the remember-me preferences
 * before passing the response to the caller's callback. Failures become text in errorMessage, and
 * the finally block clears the loading flag on every outcome.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.AuthResponse
import com.soldavel.mppos.LoginRequest
import com.soldavel.mppos.network.NetworkConfig
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.network.ServerMode
import com.russhwolf.settings.Settings

suspend fun performLogin(
    api: ProductApi,
    username: String,
    settings: Settings,
    onLoginSuccess: (AuthResponse) -> Unit,
    strConnError: String,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        val response = api.login(LoginRequest(username, password.value))
        if (response.success) {
            // In cloud mode, derive the tenant ID from the username
            // and persist it.
            if (NetworkConfig.serverMode == ServerMode.CLOUD) {
                // Example: "Shop.One-2" lowercases to "shop.one-2" and, with every character
                // outside a-z, 0-9 and underscore removed, becomes "shopone2"; a name made only of
                // symbols gives an empty tenant ID.
                val tenantId = username.lowercase()
                    .replace(Regex("[^a-z0-9_]"), "")
                NetworkConfig.tenantId = tenantId
                settings.putString("cloud_tenant_id", tenantId)
            }
            if (rememberMe.value) {
                settings.putString("saved_username", username)
                // Only the name is kept: the settings are plain text, so no password goes there.
                settings.remove("saved_password")
                settings.putBoolean("remember_me", true)
            } else {
                settings.remove("saved_username")
                settings.remove("saved_password")
                settings.putBoolean("remember_me", false)
            }
            // Called only after the settings writes, once they are done.
            onLoginSuccess(response)
        } else {
            errorMessage.value = response.message
        }
    } catch (e: Throwable) {
        // The tenant-not-found marker gets a fixed message. Any other non-blank message is shown
        // as is, unless it contains "Connection failed:"; in that case, or when it is blank, it is
        // prefixed with the connection-error label.
        errorMessage.value = when {
            (e.message ?: "").contains("TENANT_NOT_FOUND") ->
                "المحل غير موجود، يرجى التأكد من رمز المحل في الإعدادات أو طلب اشتراك جديد."
            !e.message.isNullOrBlank() && !(e.message ?: "").contains("Connection failed:") ->
                e.message ?: ""
            else -> "$strConnError: ${e.message}"
        }
    } finally {
        isLoading.value = false
    }
}
