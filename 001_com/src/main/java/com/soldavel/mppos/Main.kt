/*
 * Desktop entry point: one window showing App; closing it exits the application.
 */
package com.soldavel.mppos

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "MP POS") { App() }
}
