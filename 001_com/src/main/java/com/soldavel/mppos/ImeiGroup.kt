/*
 * Pairs a required first IMEI with an optional second one, null by default.
 */
package com.soldavel.mppos

data class ImeiGroup(val imei1: String, val imei2: String? = null)
