/*
 * Fallback content-type function that returns null for any item it receives.
 */
package com.soldavel.mppos.ui

private val InvoiceItemDefaultContentType: (Any?) -> Nothing? = { null }
