/*
 * A settings screen that keeps all its state in remembered MutableState values, grouped as
 * licence, store info, server update and cloud sign-up. A LaunchedEffect runs once on entry. It
 * reads the licence status from local Settings and then loads store info from the server into the
 * editable fields. Each card's button launches a suspend helper in the screen's coroutine scope
 * and hands it the state objects to write results into. Recomposition then shows the new values. A
 * busy flag passed to each helper disables its button while true. Most buttons set that flag
 * themselves just before launching.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.LicenseManager
import com.soldavel.mppos.LicenseStatus
import com.soldavel.mppos.UpdateInfo
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.network.SystemApi
import com.russhwolf.settings.Settings
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.license_not_activated
import fenriria.app.shared.generated.resources.settings_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Licence (the only screen open while it is not valid), store info, server update and cloud
 * sign-up. onActivated tells the app to check the licence again.
 */
@Composable
fun StoreSettingsScreen(onBack: () -> Unit, onActivated: () -> Unit) {
    // remember keeps the same client, system API and Settings instances across recompositions
    // instead of building new ones each frame.
    val api = remember { ProductApi() }
    val systemApi = remember { SystemApi() }
    val settings = remember { Settings() }
    // Coroutines launched from this scope belong to the composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // Licence
    val status = remember { mutableStateOf<LicenseStatus?>(null) }
    val activationKeyInput = remember { mutableStateOf("") }
    // The Renew button sets this flag to true, which shows the key field and Activate button even
    // for an activated licence.
    val showRenewalField = remember { mutableStateOf(false) }
    val isActivating = remember { mutableStateOf(false) }

    // Store info
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val logoUrl = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val cloudUser = remember { mutableStateOf("") }
    val cloudPass = remember { mutableStateOf("") }
    val allowNegativeStock = remember { mutableStateOf(false) }
    // Only read here to disable the save button. It is handed to saveStoreInfo, not set before the
    // launch.
    val isSaving = remember { mutableStateOf(false) }

    // Server update
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    val isChecking = remember { mutableStateOf(false) }
    val isUpdating = remember { mutableStateOf(false) }

    // Cloud sign-up
    val regStoreName = remember { mutableStateOf("") }
    val regUsername = remember { mutableStateOf("") }
    val regPhone = remember { mutableStateOf("") }
    val regEmail = remember { mutableStateOf("") }
    val regPassword = remember { mutableStateOf("") }
    val isRegistering = remember { mutableStateOf(false) }
    // Empty string means "no message" for these two. An empty value hides its text, and both are
    // reset before each sign-up attempt.
    val regSuccess = remember { mutableStateOf("") }
    val regError = remember { mutableStateOf("") }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition. status is written before the store-info request starts.
    LaunchedEffect(Unit) {
        status.value = LicenseManager.checkLicense(settings)
        try {
            val info = api.getStoreInfo()
            name.value = info.name
            // Nullable server fields become empty strings, because the text fields need non-null
            // values. name is used as returned.
            phone.value = info.phone.orEmpty()
            address.value = info.address.orEmpty()
            email.value = info.email.orEmpty()
            logoUrl.value = info.logoUrl.orEmpty()
            notes.value = info.notes.orEmpty()
            cloudUser.value = info.cloudUser.orEmpty()
            cloudPass.value = info.cloudPass.orEmpty()
            allowNegativeStock.value = info.allowNegativeStock
        } catch (e: Throwable) {
            // On failure the error is only printed. The fields keep whatever they held, which on
            // first load is the empty defaults.
            e.printStackTrace()
        }
    }

    Scaffold(
        topBar = {
            @OptIn(ExperimentalMaterial3Api::class)
            TopAppBar(
                title = { Text(stringResource(Res.string.settings_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            POSCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    POSSectionHeader(Icons.Default.VpnKey, "License")
                    // status.value is copied into a local val so it can be smart-cast to non-null
                    // for the rest of the block.
                    val s = status.value
                    if (s != null) {
                        // Activated licences show expiry and days left in the primary colour. When
                        // expiryDate equals the fixed marker string, the day count is left off.
                        // Unactivated licences show the resource text in the error colour.
                        Text(
                            if (s.isActivated) "Activated · ${s.expiryDate}" + (if (s.expiryDate != "دائم") " (${s.daysRemaining} days)" else "")
                            else stringResource(Res.string.license_not_activated),
                            color = if (s.isActivated) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold
                        )
                        // SelectionContainer lets the user select and copy the machine ID text.
                        SelectionContainer { Text("Machine ID: ${s.machineId}") }
                        s.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // The key entry appears when the licence is not activated, or after Renew
                        // is pressed on an activated one.
                        if (!s.isActivated || showRenewalField.value) {
                            OutlinedTextField(
                                value = activationKeyInput.value,
                                onValueChange = { activationKeyInput.value = it },
                                label = { Text("Activation key") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // isActivating is set before the launch, so the button is disabled
                            // from the next recomposition even before the coroutine runs.
                            Button(
                                onClick = {
                                    isActivating.value = true
                                    scope.launch { activateLicense(api, onActivated, activationKeyInput, status, showRenewalField, isActivating) }
                                },
                                enabled = !isActivating.value
                            ) { Text("Activate") }
                        } else {
                            // Renew sends no request. It only reveals the key field.
                            TextButton(onClick = { showRenewalField.value = true }) { Text("Renew") }
                        }
                    }
                }
            }

            POSCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    POSSectionHeader(Icons.Default.Store, "Store")
                    // Each SettingsField reads and writes the given state directly, so edits go
                    // straight into the values that saveStoreInfo receives.
                    SettingsField("Store name", name)
                    SettingsField("Phone", phone)
                    SettingsField("Address", address)
                    SettingsField("Email", email)
                    SettingsField("Logo URL", logoUrl)
                    // Invoice notes are the only multi-line store field.
                    SettingsField("Invoice notes", notes, singleLine = false)
                    SettingsField("Cloud user", cloudUser)
                    // Masking is visual only: the password is held as a plain string in cloudPass.
                    SettingsField("Cloud password", cloudPass, password = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Allow negative stock", Modifier.weight(1f))
                        Switch(checked = allowNegativeStock.value, onCheckedChange = { allowNegativeStock.value = it })
                    }
                    Button(
                        onClick = {
                            scope.launch {
                                // The arguments are positional, so their order must match
                                // saveStoreInfo's parameter order exactly.
                                saveStoreInfo(api, onBack, isSaving, name, phone, address, email, logoUrl, notes, cloudUser, cloudPass, allowNegativeStock)
                            }
                        },
                        enabled = !isSaving.value
                    ) { Text(stringResource(Res.string.add_save)) }
                }
            }

            POSCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    POSSectionHeader(Icons.Default.SystemUpdate, "Server update")
                    // Shows the current and latest versions as "current → latest" once a check has
                    // returned.
                    updateInfo.value?.let { Text("${it.currentVersion} → ${it.latestVersion}") }
                    updateMessage.value?.let { Text(it) }
                    // Release notes that are null or only whitespace are not shown.
                    updateInfo.value?.releaseNotes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                isChecking.value = true
                                scope.launch { checkServerUpdate(systemApi, updateInfo, updateMessage, isChecking) }
                            },
                            enabled = !isChecking.value
                        ) { Text("Check for updates") }
                        // A null updateInfo gives null == true, which is false, so the Update
                        // button appears only after a check reports an update.
                        if (updateInfo.value?.hasUpdate == true) {
                            Button(
                                onClick = {
                                    isUpdating.value = true
                                    scope.launch { applyServerUpdate(systemApi, updateMessage, isUpdating) }
                                },
                                enabled = !isUpdating.value
                            ) { Text("Update server") }
                        }
                    }
                }
            }

            POSCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    POSSectionHeader(Icons.Default.Cloud, "Cloud sign-up")
                    SettingsField("Store name", regStoreName)
                    SettingsField("Username", regUsername)
                    SettingsField("Phone", regPhone)
                    SettingsField("Email", regEmail)
                    SettingsField("Password", regPassword, password = true)
                    if (regSuccess.value.isNotEmpty()) Text(regSuccess.value, color = MaterialTheme.colorScheme.primary)
                    if (regError.value.isNotEmpty()) Text(regError.value, color = MaterialTheme.colorScheme.error)
                    // Both messages are cleared before launching, so the previous attempt's result
                    // is not shown during the new one.
                    Button(
                        onClick = {
                            isRegistering.value = true
                            regSuccess.value = ""
                            regError.value = ""
                            scope.launch {
                                // The "%s" pattern is handed to registerCloudAction along with the
                                // fields and the three result states.
                                registerCloudAction(api, "Connection error: %s", regStoreName, regUsername, regPhone, regEmail, regPassword, isRegistering, regSuccess, regError)
                            }
                        },
                        enabled = !isRegistering.value
                    ) { Text("Sign up") }
                }
            }
        }
    }
}

/**
 * A text field bound two ways to one MutableState. fillMaxWidth followed by widthIn(max = 600.dp)
 * stretches the field but caps it at 600 dp on wide windows.
 */
@Composable
private fun SettingsField(label: String, state: MutableState<String>, singleLine: Boolean = true, password: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().widthIn(max = 600.dp)
    )
}
