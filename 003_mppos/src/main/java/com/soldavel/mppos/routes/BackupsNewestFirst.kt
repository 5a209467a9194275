/*
 * A comparator that sorts BackupInfo items by createdAt, latest first.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.BackupInfo

val backupsNewestFirst = compareByDescending<BackupInfo> { it.createdAt }
