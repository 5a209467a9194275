/*
 * Click handler that opens the voucher dialog for one contact balance by storing it as the
 * dialog's target.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ContactBalance

class ContactVoucherDialogOpen(
    private val item: ContactBalance,
    private val showVoucherDialogFor: MutableState<ContactBalance?>
) : () -> Unit {
    override fun invoke() { showVoucherDialogFor.value = item }
}
