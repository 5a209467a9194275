/*
 * Serializable record of an app update check, whose defaults describe no available update.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Defaults give equal current and latest versions, empty link and notes, and hasUpdate false.
 */
@Serializable
data class UpdateInfo(
    val currentVersion: String = "1.0.4",
    val latestVersion: String = "1.0.4",
    val versionCode: Int = 9,
    val downloadUrl: String = "",
    val releaseNotes: String = "",
    val hasUpdate: Boolean = false
)
