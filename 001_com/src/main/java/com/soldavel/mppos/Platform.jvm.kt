/*
 * Desktop versions of the platform hooks the shared UI calls. They supply the default server
 * address, the subnet prefixes for finding servers, AWT file open and save, a back handler that
 * does nothing, and the locale switch behind LocalAppLocale. Each function works on its own and
 * keeps no state. The one exception is LocalAppLocale, which changes the JVM's default locale for
 * the whole process.
 */
package com.soldavel.mppos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/**
 * Desktop default: a server on this machine until another address is saved.
 */
fun getDefaultServerAddress(): String = "127.0.0.1"

/**
 * The /24 prefixes ("192.168.1.") of this machine's private IPv4 interfaces.
 */
fun getLocalSubnets(): List<String> =
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .filter { it.isSiteLocalAddress }
        .map { it.hostAddress.substringBeforeLast('.') + "." }
        .distinct()

/**
 * Lets the user choose a backup file and hands its bytes on, or null when cancelled or unreadable.
 */
fun pickFile(onResult: (ByteArray?) -> Unit) {
    val dialog = FileDialog(null as Frame?, "Backup", FileDialog.LOAD)
    // A LOAD FileDialog is modal, so this line blocks until the user confirms or cancels. After
    // that, dialog.file is null when the user cancelled.
    dialog.isVisible = true
    // The dialog reports the folder and the file name separately, so both are joined here to build
    // the full path.
    val file = dialog.file?.let { File(dialog.directory, it) }
    // A read error becomes null through runCatching, so the caller sees an unreadable file the
    // same way as a cancel.
    onResult(file?.let { runCatching { it.readBytes() }.getOrNull() })
}

/**
 * Writes the bytes to the user's Downloads folder (or the temp folder) and opens the file.
 */
fun saveAndOpenFile(fileBytes: ByteArray, fileName: String, mimeType: String) {
    // Downloads is used only when it exists as a directory. Otherwise the file goes to
    // java.io.tmpdir.
    val folder = File(System.getProperty("user.home"), "Downloads").takeIf { it.isDirectory }
        ?: File(System.getProperty("java.io.tmpdir"))
    val file = File(folder, fileName)
    // A file with the same name in that folder is overwritten. A write error is thrown to the
    // caller, and in that case nothing is opened.
    file.writeBytes(fileBytes)
    // Where the desktop cannot open files, the step is skipped without a message; the file stays
    // saved.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        Desktop.getDesktop().open(file)
    }
}

/**
 * Desktop has no system back; the screens' own back buttons pop the stack.
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}

/**
 * The app's language ("en" or "ar"). String resources follow Locale.getDefault(), so providing a
 * language sets it; the caller rebuilds its content under key(language) to reload the texts.
 */
object LocalAppLocale {
    /**
     * Before any provides call, the value is the JVM's startup locale language.
     */
    private val local = staticCompositionLocalOf { Locale.getDefault().language }

    @Composable
    infix fun provides(language: String): ProvidedValue<*> {
        // This runs on every evaluation of provides and changes the default locale for the whole
        // process, not just this composition.
        Locale.setDefault(Locale.forLanguageTag(language))
        return local provides language
    }
}
