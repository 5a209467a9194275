package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState

class ContactVoucherDialogOpen(
    private val item: com.soldavel.mppos.ContactBalance,
    private val showVoucherDialogFor: MutableState<com.soldavel.mppos.ContactBalance?>
) : () -> Unit {
    /**
     * A non-null balance opens its voucher dialog; a successful payment submit sets it back to
     * null.
     */
    override fun invoke() { showVoucherDialogFor.value = item }
}
