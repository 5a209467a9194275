/*
 * Serves the administration side of the server: backups to local files and to CloudBackupService,
 * restores from any of them, staging an update from the downloads folder, licence status and
 * activation, and store details. A backup passes through two files: DatabaseFactory writes a zip,
 * and BackupManager turns it into an encrypted .safe file in backups/. restoreAndReply runs that
 * path backward and is shared by the local, uploaded and cloud restore routes. Routes resolve
 * backup names only through backupFile. Licence state lives in one SystemLicense row, which
 * licenseStatus creates on first read and activation later fills in.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ActivationRequest
import com.soldavel.mppos.ApplyUpdateResponse
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.LicenseStatus
import com.soldavel.mppos.Permission
import com.soldavel.mppos.SocketMessageType
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.UpdateInfo
import com.soldavel.mppos.database.BackupManager
import com.soldavel.mppos.database.CloudBackupService
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.SystemLicense
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.stubs.LicenseServerStandIn
import com.soldavel.mppos.utils.ConnectionManager
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Relative to the working directory, as are downloads/ and update/.
 */
private val backupDir = File("backups")

// The update on offer is downloads/update.json (served at /download): an UpdateInfo whose
// downloadUrl ends in the name of the update file beside it in downloads/. Nothing else is asked.
private val updateFile = File("downloads", "update.json")
/**
 * Lenient, so update.json may carry fields that UpdateInfo does not declare.
 */
private val updateJson = Json { ignoreUnknownKeys = true }

/**
 * Mounted without authentication: LAN discovery probes it before anyone logs in.
 */
fun Route.systemStatusRoute() {
    get("/system/status") { call.respondText("OK") }
}

fun Route.systemRoutes() {
    post("/system/backup") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        // The millisecond timestamp keeps backups made within the same second apart. Its
        // fixed-width fields make name order match time order.
        backupDir.mkdirs()
        val file = File(backupDir, "backup_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(Date())}.safe")
        withContext(Dispatchers.IO) {
            // createTempFile is used only to get a fresh path. The empty file is deleted at once
            // so that createBackup writes the zip there itself.
            val tempZip = File.createTempFile("h2_backup_", ".zip").apply { delete() }
            DatabaseFactory.createBackup(tempZip.path)
            BackupManager.createSecureBackup(tempZip.path, file.path)
        }
        // Length and modification time are read after the IO block, once the .safe file is
        // complete.
        call.respond(BackupInfo(file.name, file.length(), file.lastModified()))
    }

    get("/system/backups") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@get call.respond(HttpStatusCode.Forbidden)
        // A missing backups folder makes listFiles return null, which orEmpty turns into an empty
        // list.
        val backups = backupDir.listFiles { f -> f.isFile && f.name.endsWith(".safe") }.orEmpty()
            .map { BackupInfo(it.name, it.length(), it.lastModified()) }
        call.respond(backups.sortedWith(backupsNewestFirst))
    }

    get("/system/backups/{fileName}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@get call.respond(HttpStatusCode.Forbidden)
        // A name that does not resolve to a file directly in backups/ is answered with 404, the
        // same as an absent file.
        val file = backupFile(call.parameters["fileName"]) ?: return@get call.respond(HttpStatusCode.NotFound)
        call.respondFile(file)
    }

    post("/system/restore/{fileName}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        val file = backupFile(call.parameters["fileName"]) ?: return@post call.respond(HttpStatusCode.NotFound)
        restoreAndReply(call, file)
    }

    post("/system/restore-upload") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        // Filled in by receivePart. If it is still null afterwards, no usable file part was sent.
        val tempSecureFile = Ref.ObjectRef<File?>()
        // A backup holds the whole database, so no size limit is set on the part.
        call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { receivePart(it, tempSecureFile) }
        val file = tempSecureFile.element ?: return@post call.respond(HttpStatusCode.BadRequest, "No backup file")
        try {
            restoreAndReply(call, file)
        } finally {
            // The uploaded copy is deleted whether the restore succeeded, was refused or threw.
            file.delete()
        }
    }

    post("/system/sync-cloud/{fileName}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        val file = backupFile(call.parameters["fileName"]) ?: return@post call.respond(HttpStatusCode.NotFound)
        if (CloudBackupService.uploadToCloud(file)) call.respond(HttpStatusCode.OK)
        else call.respond(HttpStatusCode.BadRequest, "Cloud upload failed")
    }

    get("/system/cloud-backups") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@get call.respond(HttpStatusCode.Forbidden)
        call.respond(CloudBackupService.listCloudBackups())
    }

    post("/system/restore-cloud/{id}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@post call.respond(HttpStatusCode.BadRequest)
        val bytes = CloudBackupService.downloadFromCloud(id) ?: return@post call.respond(HttpStatusCode.NotFound, "Cloud backup not found")
        // The downloaded bytes are written to a temp file because restoreAndReply works on a file.
        // The file is removed in finally.
        val file = File.createTempFile("cloud_backup_", ".safe")
        try {
            file.writeBytes(bytes)
            restoreAndReply(call, file)
        } finally {
            file.delete()
        }
    }

    get("/system/check-update") {
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) return@get call.respond(HttpStatusCode.Forbidden)
        call.respond(availableUpdate())
    }

    post("/system/apply-update") {
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) return@post call.respond(HttpStatusCode.Forbidden)
        val info = availableUpdate()
        // The local file name is the last segment of downloadUrl: a/b/app.zip gives app.zip, and a
        // value without a slash is used whole.
        val file = File(updateFile.parentFile, info.downloadUrl.substringAfterLast('/'))
        // The checks run in this order, so a missing update file is reported only when a newer
        // version is offered.
        val reply = when {
            !info.hasUpdate -> ApplyUpdateResponse(false, "No newer update in downloads/: the server is at ${info.currentVersion}")
            !file.isFile -> ApplyUpdateResponse(false, "downloads/update.json names '${file.name}', which is not in downloads/")
            else -> {
                // Staged for the next start; the running server is not replaced.
                withContext(Dispatchers.IO) { file.copyTo(File("update", file.name), overwrite = true) }
                ApplyUpdateResponse(true, "Update ${info.latestVersion} staged: downloads/${file.name} copied to update/${file.name}. Restart the server from it to finish.")
            }
        }
        call.respond(reply)
    }

    get("/system/license") { call.respond(licenseStatus()) }

    post("/system/activate") {
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) return@post call.respond(HttpStatusCode.Forbidden)
        val request = call.receive<ActivationRequest>()
        // Read before activating because licenseStatus inserts the licence row if none exists.
        // That gives the update below a row with this machine id to change.
        val machineId = licenseStatus().machineId
        val answer = LicenseServerStandIn.activate(request)
        // Only an accepted answer is stored, together with its expiry. A refusal leaves the row
        // unchanged, and the reply is false.
        if (answer.accepted) {
            dbQuery {
                SystemLicense.update({ SystemLicense.machineId eq machineId }) {
                    it[activationKey] = request.activationKey
                    it[activatedAt] = System.currentTimeMillis()
                    it[expiryDate] = answer.expiryDate
                }
            }
        } else {
            println("[LICENSE] Activation refused: ${answer.message}")
        }
        call.respond(answer.accepted)
    }

    get("/system/store-info") { call.respond(loadStoreInfo()) }

    put("/system/store-info") {
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) return@put call.respond(HttpStatusCode.Forbidden)
        saveStoreInfo(call.receive<StoreInfo>())
        call.respond(true)
    }
}

/**
 * A file directly inside the backups folder, or null.
 */
private fun backupFile(name: String?): File? =
    name?.let { File(backupDir, it) }?.takeIf { it.isFile && it.canonicalFile.parentFile == backupDir.canonicalFile }

/**
 * Decrypts the .safe file and restores the database from it; a file that is not a backup under
 * this server's key (or was altered) is refused before the database is touched. Clients are told
 * to reload, since everything they hold may have changed.
 */
private suspend fun restoreAndReply(call: ApplicationCall, safeFile: File) {
    // runCatching turns a decryption exception into a refusal. An exception from
    // restoreDatabaseFromZip is not caught here and propagates to the route.
    val restored = withContext(Dispatchers.IO) {
        // The decrypted zip is a temp file, removed in finally whatever the outcome.
        val zip = File.createTempFile("restore_", ".zip")
        try {
            val decrypted = runCatching { BackupManager.decryptBackup(safeFile.path, zip.path) }.getOrDefault(false)
            if (decrypted) DatabaseFactory.restoreDatabaseFromZip(zip)
            decrypted
        } finally {
            zip.delete()
        }
    }
    if (!restored) return call.respond(HttpStatusCode.BadRequest, "Invalid or damaged backup file")
    // Sent only after a successful restore, as a COMMAND-type message.
    ConnectionManager.broadcast("APP_RELOAD", SocketMessageType.COMMAND)
    call.respond(HttpStatusCode.OK, "Restored")
}

private fun availableUpdate(): UpdateInfo {
    val current = UpdateInfo()
    // A missing or unparsable update.json yields the running server's own UpdateInfo, so callers
    // get a value either way.
    val offered = runCatching { updateJson.decodeFromString<UpdateInfo>(updateFile.readText()) }
        .getOrNull() ?: return current
    // currentVersion comes from the running build, and hasUpdate compares versionCode only.
    // Offering 12 against a running 11 is an update; 11 against 11 is not.
    return offered.copy(
        currentVersion = current.currentVersion,
        hasUpdate = offered.versionCode > current.versionCode
    )
}

/**
 * Reads the licence row, making it with this machine's id on first read. Without a key from the
 * licence server the system is not activated.
 */
private suspend fun licenseStatus(): LicenseStatus = dbQuery {
    // Only the first row is read; the table serves as a single-row store.
    val row = SystemLicense.selectAll().limit(1).singleOrNull()
    val machineId = row?.get(SystemLicense.machineId)
        ?: thisMachineId().also { id -> SystemLicense.insert { it[SystemLicense.machineId] = id } }
    // No row and a row without an activation key both report not activated, with 0 days and an
    // empty expiry text.
    if (row?.get(SystemLicense.activationKey) == null) {
        return@dbQuery LicenseStatus(false, 0, "", "System is not activated", machineId)
    }
    // A key with no expiry date counts as activated without end, reported with 0 days and a fixed
    // label instead of a date.
    val expiry = row[SystemLicense.expiryDate] ?: return@dbQuery LicenseStatus(true, 0, "دائم", null, machineId)
    // Whole days left, by integer division of milliseconds. An expiry 2.5 days ahead gives 2, and
    // 0.5 days past expiry gives 0, since the division truncates toward zero.
    val days = ((expiry - System.currentTimeMillis()) / 86_400_000L).toInt()
    LicenseStatus(true, days, SimpleDateFormat("yyyy-MM-dd").format(Date(expiry)), null, machineId)
}

/**
 * Stable for this machine: SHA-256 of the host name and the first hardware (MAC) address, by
 * interface name.
 */
private fun thisMachineId(): String {
    // Falls back to the HOSTNAME environment variable, then to nothing, when the host name cannot
    // be read.
    val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: System.getenv("HOSTNAME").orEmpty()
    val mac = runCatching {
        // Choosing the interface with the smallest name makes the result independent of the order
        // in which the system lists interfaces.
        NetworkInterface.networkInterfaces().toList()
            .filter { !it.isLoopback && it.hardwareAddress != null }
            .minByOrNull { it.name }?.hardwareAddress
    }.getOrNull() ?: ByteArray(0)
    val digest = MessageDigest.getInstance("SHA-256").digest(host.toByteArray() + mac)
    // The first 8 digest bytes, written as upper-case hex, give a 16-character id.
    return digest.take(8).joinToString("") { "%02X".format(it) }
}
