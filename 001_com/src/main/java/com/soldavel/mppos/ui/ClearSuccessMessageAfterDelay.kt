/*
 * Clears the shared success message after a five-second suspend; cancelling the coroutine during
 * the delay leaves it set.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

class ClearSuccessMessageAfterDelay(private val successMessage: MutableState<String?>) {
    suspend operator fun invoke() {
        delay(5000.milliseconds)
        successMessage.value = null
    }
}
