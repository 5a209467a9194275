/*
 * An id and name pair that cheques refer to through bankId.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class Bank(val id: Int, val name: String)
