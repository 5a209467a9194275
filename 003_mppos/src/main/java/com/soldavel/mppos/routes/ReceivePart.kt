/*
 * Copies an uploaded file part into a new temp file and hands it back through the caller's Ref
 * holder; other part kinds are only released.
 */
package com.soldavel.mppos.routes

import io.ktor.http.content.PartData
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun receivePart(part: PartData, tempSecureFile: Ref.ObjectRef<File?>) {
    when (part) {
        is PartData.FileItem -> {
            // Each file part creates a fresh temp file and overwrites the holder, so the last file
            // part wins.
            tempSecureFile.element = File.createTempFile("uploaded_backup_", ".safe")
            part.provider().toInputStream().use { input ->
                tempSecureFile.element?.outputStream()?.use { output ->
                    input.copyTo(output)
                }
            }
        }
        is PartData.FormItem -> {}
        else -> {}
    }
    // Release runs for every part kind.
    part.release()
}
