package com.soldavel.mppos.ui

suspend fun performLogin(
    api: com.soldavel.mppos.network.ProductApi,
    username: String,
    settings: com.russhwolf.settings.Settings,
    onLoginSuccess: (com.soldavel.mppos.AuthResponse) -> Unit,
    strConnError: String,
    password: androidx.compose.runtime.MutableState<String>,
    rememberMe: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val response = api.login(com.soldavel.mppos.LoginRequest(username, password.value))
        if (response.success) {
            // In cloud mode, derive the tenant ID from the username
            // and persist it.
            if (com.soldavel.mppos.network.NetworkConfig.serverMode == com.soldavel.mppos.network.ServerMode.CLOUD) {
                val tenantId = username.lowercase()
                    .replace(Regex("[^a-z0-9_]"), "")
                com.soldavel.mppos.network.NetworkConfig.tenantId = tenantId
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
            onLoginSuccess(response)
        } else {
            errorMessage.value = response.message
        }
    } catch (e: Throwable) {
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
