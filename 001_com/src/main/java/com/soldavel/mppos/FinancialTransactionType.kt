package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class FinancialTransactionType { SALE, RETURN, PURCHASE, SUPPLIER_PAYMENT, CUSTOMER_PAYMENT, EXPENSE }
