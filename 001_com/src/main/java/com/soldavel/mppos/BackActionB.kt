package com.soldavel.mppos

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ui.Screen

/**
 * Same as BackAction: calls handleBack on the shared navigation stack.
 */
internal class BackActionB(private val navigationStack: MutableState<List<Screen>>) : () -> Unit {
    override fun invoke() {
        handleBack(navigationStack)
    }
}
