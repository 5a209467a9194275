package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * روش پرداخت پشتیبانی شده در فروشگاه.
 */
@Serializable
enum class PaymentMethod {
    /**
     * Serialized by constant name, so renaming an entry breaks values already stored or sent.
     */
    CASH,
    ELECTRONIC,
    CARD,
    DEBT,
    CHEQUE
}
