/*
 * Builds the sign-in form: a switch between a local server and the cloud, and either a server
 * address field with network discovery (local mode) or a sign-up link (cloud mode). Below that
 * come the username and password fields, a remember-me box and the login button. Mode and address
 * changes are written straight into NetworkConfig as they happen. The credentials stay in local
 * state until the login lambda hands them, together with the error and loading states, to
 * performLogin on the screen's coroutine scope. Saved credentials are read from Settings only
 * once, when the screen first composes.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.AuthResponse
import com.soldavel.mppos.network.NetworkConfig
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.network.ServerMode
import com.russhwolf.settings.Settings
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.login_password
import fenriria.app.shared.generated.resources.login_username
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Signs in through performLogin; the server address (or cloud mode) is chosen here too, since
 * nothing can be reached before it is right.
 */
@Composable
fun LoginScreen(onLogin: (AuthResponse) -> Unit) {
    // Remembered so one Settings instance serves all recompositions; the saved values below are
    // read from it only at first composition.
    val settings = remember { Settings() }
    val api = remember { ProductApi() }
    val scope = rememberCoroutineScope()

    val rememberMe = remember { mutableStateOf(settings.getBoolean("remember_me", false)) }
    // Prefilled only when remember_me was stored as true; otherwise both fields start empty
    // whatever else is stored.
    val username = remember { mutableStateOf(if (rememberMe.value) settings.getString("saved_username", "") else "") }
    val password = remember { mutableStateOf(if (rememberMe.value) settings.getString("saved_password", "") else "") }
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }

    // Seeded once from NetworkConfig; the chips and the address field below update both this state
    // and NetworkConfig, keeping the two in step.
    val serverMode = remember { mutableStateOf(NetworkConfig.serverMode) }
    val serverAddress = remember { mutableStateOf(NetworkConfig.serverAddress) }
    val discoveryStatus = remember { mutableStateOf("") }
    val isDiscovering = remember { mutableStateOf(false) }

    // The isLoading guard means Enter and a button click arriving together start only one attempt.
    // isLoading is set before the launch rather than inside it, so the guard already holds within
    // the same frame. The username is trimmed, while the password goes over as its untouched state
    // object, together with the fixed text "Connection error".
    val login = {
        if (!isLoading.value) {
            isLoading.value = true
            errorMessage.value = ""
            scope.launch {
                performLogin(api, username.value.trim(), settings, onLogin, "Connection error", password, rememberMe, errorMessage, isLoading)
            }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("MP POS", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per ServerMode entry; any mode other than LOCAL is labelled Cloud.
                ServerMode.entries.forEach { mode ->
                    FilterChip(
                        selected = serverMode.value == mode,
                        onClick = {
                            serverMode.value = mode
                            NetworkConfig.serverMode = mode
                        },
                        label = { Text(if (mode == ServerMode.LOCAL) "Local server" else "Cloud") }
                    )
                }
            }

            if (serverMode.value == ServerMode.LOCAL) {
                // The field keeps exactly what was typed, while NetworkConfig gets the trimmed
                // text, so leading or trailing spaces never reach the stored address.
                OutlinedTextField(
                    value = serverAddress.value,
                    onValueChange = {
                        serverAddress.value = it
                        NetworkConfig.serverAddress = it.trim()
                    },
                    label = { Text("Server address") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        if (isDiscovering.value) {
                            // While discovery runs, the search button is replaced by a spinner, so
                            // a second search cannot start; isDiscovering is set before launching
                            // for the same reason.
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            IconButton(onClick = {
                                isDiscovering.value = true
                                scope.launch {
                                    discoverServerAndUpdate("Server found", "No server found on this network", discoveryStatus, serverAddress, isDiscovering)
                                }
                            }) { Icon(Icons.Default.Search, contentDescription = "Find server") }
                        }
                    }
                )
                // Shows whichever status text the discovery call left in discoveryStatus; an empty
                // value hides the line.
                if (discoveryStatus.value.isNotEmpty()) {
                    Text(discoveryStatus.value, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Read during composition because a CompositionLocal cannot be read inside the
                // onClick lambda.
                val uriHandler = LocalUriHandler.current
                TextButton(onClick = { uriHandler.openUri(NetworkConfig.CLOUD_SIGNUP_URL) }) {
                    Text("New store? Sign up")
                }
            }

            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text(stringResource(Res.string.login_username)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(stringResource(Res.string.login_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().onPreviewKeyEvent {
                    // Only KeyUp triggers a login, so a single press fires once even though both
                    // the down and up events arrive. Returning true consumes the event before the
                    // text field sees it.
                    if (it.type == KeyEventType.KeyUp && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                        login(); true
                    } else false
                }
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only the state changes here; this same state object is what performLogin
                // receives.
                Checkbox(checked = rememberMe.value, onCheckedChange = { rememberMe.value = it })
                Text("Remember me")
            }

            if (errorMessage.value.isNotEmpty()) {
                Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
            }

            // Disabled while a login is running, with the label replaced by a spinner.
            Button(onClick = login, enabled = !isLoading.value, modifier = Modifier.fillMaxWidth()) {
                if (isLoading.value) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Login")
                }
            }
        }
    }
}
