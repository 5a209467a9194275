/*
 * Wraps handleBack over a fixed navigation stack as a plain no-argument function object.
 */
package com.soldavel.mppos

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ui.Screen

internal class BackAction(private val navigationStack: MutableState<List<Screen>>) : () -> Unit {
    override fun invoke() {
        handleBack(navigationStack)
    }
}
