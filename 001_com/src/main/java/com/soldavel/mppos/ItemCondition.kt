package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class ItemCondition { NEW, USED }
