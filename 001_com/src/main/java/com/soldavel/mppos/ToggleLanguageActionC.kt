package com.soldavel.mppos

import androidx.compose.runtime.MutableState
import com.russhwolf.settings.Settings

/**
 * Same as ToggleLanguageAction: a () -> Unit callback that calls toggleLanguage.
 */
internal class ToggleLanguageActionC(
    private val settings: Settings,
    private val currentLanguage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleLanguage(settings, currentLanguage)
    }
}
