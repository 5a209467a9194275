package com.soldavel.mppos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.util.Locale

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "MP POS") { App() }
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
    private val local = staticCompositionLocalOf { Locale.getDefault().language }

    @Composable
    infix fun provides(language: String): ProvidedValue<*> {
        Locale.setDefault(Locale.forLanguageTag(language))
        return local provides language
    }
}
