/*
 * Loads every string resource under the English and Arabic locales and checks that the logo and
 * every registered font can be read.
 */
package fenriria.app.shared.generated.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertTrue

class ResourcesTest {
    @Test
    fun everyStringHasEnglishAndArabicTextAndArtAndFontsLoad() = runBlocking {
        // Locale.setDefault changes the whole JVM, so the previous default is saved here and
        // restored in finally even when an assertion fails.
        val saved = Locale.getDefault()
        try {
            // A lower bound on the total number of registered keys across all collector files.
            assertTrue(Res.allStringResources.size >= 89)
            for ((key, res) in Res.allStringResources) {
                Locale.setDefault(Locale.ENGLISH)
                assertTrue(getString(res).isNotBlank(), key)
                Locale.setDefault(Locale.forLanguageTag("ar"))
                // The Arabic text must contain at least one character in the Arabic Unicode block,
                // U+0600 to U+06FF. Passing the key as the message names the entry that failed.
                assertTrue(getString(res).any { it in '\u0600'..'\u06FF' }, key)
            }
        } finally {
            Locale.setDefault(saved)
        }
        assertTrue(Res.readBytes("drawable/logo.png").isNotEmpty())
        assertTrue(Res.allFontResources.keys.all { Res.readBytes("font/$it.ttf").isNotEmpty() })
    }
}
