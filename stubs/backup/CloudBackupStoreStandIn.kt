// STAND-IN: this file takes the place of the outside cloud backup store that the server's
// CloudBackupService talks to (uploadbackup.php, getbuckups.php and file.php under one base
// address; multipart fields user, pass, backupfile, id). It does the work for real: each user's
// uploaded files are kept on disk in a folder of their own (<dir>/<user>/<id>_<file name>), listed
// with id, name, time and size, and returned by id; a wrong or missing user or password is refused.
// The users are the accounts given at start. Arguments: [port, default 8090] [dir, default
// cloud-store] [user:pass ...], e.g.
//   mvn -B -q -pl stubs exec:java -Dexec.mainClass=com.soldavel.mppos.stubs.CloudBackupStoreStandInKt -Dexec.args="8090 cloud-store shop:secret"
// The server is pointed at it with -Dmppos.cloud.backup.url=http://127.0.0.1:8090/
package com.soldavel.mppos.stubs

import com.soldavel.mppos.CloudBackupInfo
import com.soldavel.mppos.CloudBackupResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

fun main(args: Array<String>) {
    val accounts = args.drop(2).associate { it.substringBefore(':') to it.substringAfter(':') }
    cloudBackupStore(args.getOrNull(0)?.toIntOrNull() ?: 8090, File(args.getOrNull(1) ?: "cloud-store"), accounts)
        .start(wait = true)
}

fun cloudBackupStore(port: Int, dir: File, accounts: Map<String, String>) =
    embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { json() }
        routing {
            post("/uploadbackup.php") {
                val form = call.receiveForm()
                val folder = form.folder(dir, accounts) ?: return@post call.refuse()
                val bytes = form.file ?: return@post call.respond(HttpStatusCode.BadRequest, CloudBackupResponse(false, "No backupfile"))
                synchronized(dir) {
                    val id = (folder.listFiles().orEmpty().maxOfOrNull { it.id() } ?: 0) + 1
                    File(folder, "${id}_${form.fileName ?: "backup.safe"}").writeBytes(bytes)
                }
                call.respond(CloudBackupResponse(true, "Uploaded"))
            }
            post("/getbuckups.php") {
                val folder = call.receiveForm().folder(dir, accounts) ?: return@post call.refuse()
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val list = folder.listFiles().orEmpty().sortedBy { it.id() }.map {
                    CloudBackupInfo(it.id(), it.name.substringAfter('_'), format.format(Date(it.lastModified())), it.length())
                }
                call.respond(CloudBackupResponse(true, data = list))
            }
            post("/file.php") {
                val form = call.receiveForm()
                val folder = form.folder(dir, accounts) ?: return@post call.refuse()
                val file = folder.listFiles().orEmpty().firstOrNull { it.id().toString() == form.fields["id"] }
                    ?: return@post call.respond(HttpStatusCode.NotFound, CloudBackupResponse(false, "No such backup"))
                call.respondBytes(file.readBytes())
            }
        }
    }

private class Form(val fields: Map<String, String>, val fileName: String?, val file: ByteArray?) {
    /** The user's own folder, or null when the user or password is wrong or missing. */
    fun folder(dir: File, accounts: Map<String, String>): File? {
        val user = fields["user"] ?: return null
        if (accounts[user] == null || accounts[user] != fields["pass"]) return null
        return File(dir, user).apply { mkdirs() }
    }
}

private suspend fun ApplicationCall.receiveForm(): Form {
    val fields = mutableMapOf<String, String>()
    var fileName: String? = null
    var file: ByteArray? = null
    receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { part ->
        when (part) {
            is PartData.FormItem -> fields[part.name ?: ""] = part.value
            is PartData.FileItem -> {
                fileName = part.originalFileName
                file = part.provider().toByteArray()
            }
            else -> {}
        }
        part.dispose()
    }
    return Form(fields, fileName, file)
}

private suspend fun ApplicationCall.refuse() =
    respond(HttpStatusCode.Unauthorized, CloudBackupResponse(false, "Wrong user or password"))

private fun File.id(): Int = name.substringBefore('_').toIntOrNull() ?: 0
