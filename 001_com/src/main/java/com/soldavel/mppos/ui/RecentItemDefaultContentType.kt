/*
 * Default content type for recent items: null for any input.
 */
package com.soldavel.mppos.ui

private val RecentItemDefaultContentType: (Any?) -> Nothing? = { null }
