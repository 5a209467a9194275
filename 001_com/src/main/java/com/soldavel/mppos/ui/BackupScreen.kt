/*
 * Shows the backup screen. On first composition it loads the local backups and the cloud backup
 * list into shared state. The user can then create a backup, restore from a picked file, or use
 * the tabs to sync or restore a local backup or restore a cloud one. All screen state lives in
 * remembered holders in BackupScreen and is passed by reference to refreshData and to the action
 * objects, which run in the screen's coroutine scope. The list composables only draw rows and
 * report a file name or an id through callbacks, so every network call starts from BackupScreen.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.CloudBackupInfo
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.pickFile
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.backup_cloud_empty
import fenriria.app.shared.generated.resources.backup_desc
import fenriria.app.shared.generated.resources.backup_title
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Owns every state holder of the screen. The progress bar and status text read isLoading and
 * statusMessage, which refreshData and the action objects write.
 */
@Composable
fun BackupScreen() {
    val localBackups = remember { mutableStateOf<List<BackupInfo>>(emptyList()) }
    val cloudBackups = remember { mutableStateOf<List<CloudBackupInfo>>(emptyList()) }
    val selectedTab = remember { mutableIntStateOf(0) } // 0: Local, 1: Cloud
    val isLoading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // Coroutines started in this scope, including refreshData's load and every button action, are
    // cancelled when BackupScreen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps a single ProductApi across recompositions, shared by the initial load and all
    // actions.
    val api = remember { ProductApi() }

    // With the Unit key this runs once each time the screen enters composition. refreshData
    // launches its own job in scope, so the effect's coroutine returns at once and the load
    // outlives it only as long as scope does.
    LaunchedEffect(Unit) {
        refreshData(scope, api, isLoading, localBackups, cloudBackups, statusMessage)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            stringResource(Res.string.backup_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            stringResource(Res.string.backup_desc),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline
        )

        Spacer(modifier = Modifier.height(24.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = {
                    scope.launch {
                        // Unlike the restore actions, this action is also handed scope and both
                        // list holders, so it can write the lists shown below.
                        CreateLocalBackupAction(api, isLoading, scope, localBackups, cloudBackups, statusMessage).invoke()
                    }
                },
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Create backup") }

            OutlinedButton(
                onClick = {
                    pickFile { bytes ->
                        if (bytes != null) {
                            // A null from the picker launches nothing; only delivered bytes reach
                            // the upload action.
                            scope.launch { RestoreUploadAction(api, bytes, isLoading, statusMessage).invoke() }
                        }
                    }
                },
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Restore from file") }
        }

        if (isLoading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))
        }

        // The text appears only while the message is non-null. refreshData stores e.message, which
        // can itself be null, so a failed load may show no text.
        statusMessage.value?.let {
            Text(
                text = it,
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        PrimaryTabRow(selectedTabIndex = selectedTab.intValue) {
            Tab(
                selected = selectedTab.intValue == 0,
                onClick = { selectedTab.intValue = 0 },
                text = { Text("Local") }
            )
            Tab(
                selected = selectedTab.intValue == 1,
                onClick = { selectedTab.intValue = 1 },
                text = { Text("Cloud") }
            )
        }

        // weight(1f) gives the box the height left below the tab row, so the LazyColumn scrolls
        // inside it instead of pushing the page.
        Box(modifier = Modifier.weight(1f).padding(top = 16.dp)) {
            // Only index 0 shows the local list; any other value falls through to the cloud list.
            if (selectedTab.intValue == 0) {
                // Local Backups List
                LocalBackupList(
                    localBackups.value,
                    onSync = { fileName ->
                        scope.launch {
                            SyncToCloudAction(api, fileName, isLoading, scope, localBackups, cloudBackups, statusMessage).invoke()
                        }
                    },
                    onRestore = { fileName ->
                        scope.launch {
                            RestoreBackupAction(api, fileName, isLoading, statusMessage).invoke()
                        }
                    }
                )
            } else {
                // Cloud Backups List
                CloudBackupList(
                    cloudBackups.value,
                    onRestore = { id ->
                        scope.launch {
                            RestoreFromCloudAction(api, id, isLoading, statusMessage).invoke()
                        }
                    }
                )
            }
        }
    }
}

/**
 * Shows a centered placeholder for an empty list, otherwise one LocalBackupItem per entry. Both
 * callbacks are passed through unchanged, so each row reports its own file name.
 */
@Composable
fun LocalBackupList(
    backups: List<BackupInfo>,
    onSync: (String) -> Unit,
    onRestore: (String) -> Unit
) {
    if (backups.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No local backups")
        }
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(backups) { backup ->
                LocalBackupItem(backup, onSync, onRestore)
            }
        }
    }
}

/**
 * Same shape as LocalBackupList, but rows report an Int id and there is no sync action.
 */
@Composable
fun CloudBackupList(
    backups: List<CloudBackupInfo>,
    onRestore: (Int) -> Unit
) {
    if (backups.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(Res.string.backup_cloud_empty))
        }
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(backups) { backup ->
                CloudBackupItem(backup, onRestore)
            }
        }
    }
}

@Composable
fun LocalBackupItem(
    backup: BackupInfo,
    onSync: (String) -> Unit,
    onRestore: (String) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(backup.fileName, fontWeight = FontWeight.Bold)
                // The local date is passed through formatDate, while the cloud row shows its
                // createdAt as is. Both rows show the size divided by 1024 as KB.
                Text(
                    "${formatDate(backup.createdAt)} · ${backup.sizeBytes / 1024} KB",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            TextButton(onClick = { onSync(backup.fileName) }) { Text("Sync to cloud") }
            TextButton(onClick = { onRestore(backup.fileName) }) { Text("Restore") }
        }
    }
}

@Composable
fun CloudBackupItem(
    backup: CloudBackupInfo,
    onRestore: (Int) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(backup.fileName, fontWeight = FontWeight.Bold)
                Text(
                    "${backup.createdAt} · ${backup.size / 1024} KB",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // Instead of calling onRestore directly, the click builds a CloudBackupRestoreClick
            // from the callback and the whole backup record and invokes it.
            TextButton(onClick = { CloudBackupRestoreClick(onRestore, backup).invoke() }) { Text("Restore") }
        }
    }
}

/**
 * Fire-and-forget: it returns as soon as the job is launched, and callers learn of the outcome
 * only through the state holders.
 */
internal fun refreshData(
    scope: CoroutineScope,
    api: ProductApi,
    isLoading: MutableState<Boolean>,
    localBackups: MutableState<List<BackupInfo>>,
    cloudBackups: MutableState<List<CloudBackupInfo>>,
    statusMessage: MutableState<String?>
) {
    scope.launch {
        isLoading.value = true
        try {
            // Local backups are fetched first. If this call throws, the cloud list is never
            // requested and both lists keep their previous values.
            localBackups.value = api.getBackups()
            val cloudRes = api.listCloudBackups()
            // When the response reports no success, the old cloud list stays on screen and no
            // status message is set.
            if (cloudRes.success) cloudBackups.value = cloudRes.data
        } catch (e: Throwable) {
            // Any failure in either request ends up here. Its message replaces the current status
            // text.
            e.printStackTrace()
            statusMessage.value = e.message
        }
        // This runs after the try block whether or not it threw, because the catch keeps every
        // Throwable's message for the screen; the progress bar cannot stay on after a failed load.
        isLoading.value = false
    }
}
