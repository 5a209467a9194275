/*
 * Adapts toggleLanguage to a no-argument callback, bound to the given settings and
 * current-language state.
 */
package com.soldavel.mppos

import androidx.compose.runtime.MutableState
import com.russhwolf.settings.Settings

internal class ToggleLanguageAction(
    private val settings: Settings,
    private val currentLanguage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleLanguage(settings, currentLanguage)
    }
}
