/*
 * An id and name pair; an expense, for example, points to one through categoryId.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class Category(val id: Int, val name: String)
