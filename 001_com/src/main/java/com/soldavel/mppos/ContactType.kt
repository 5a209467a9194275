/*
 * Role of a contact: CUSTOMER, SUPPLIER or BOTH.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class ContactType { CUSTOMER, SUPPLIER, BOTH }
