/*
 * Downloads the invoice PDF for the given id and hands it to saveAndOpenFile as receipt_<id>.pdf;
 * any thrown error is shown through the shared error message instead.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.saveAndOpenFile

class PrintReceiptAction(private val api: ProductApi, private val id: Int, private val errorMessage: MutableState<String?>) {
  suspend operator fun invoke() {
    try {
      val pdf = api.downloadInvoicePdf(id)
      saveAndOpenFile(pdf, "receipt_$id.pdf", "application/pdf")
    } catch (e: Throwable) {
      errorMessage.value = "Print Error: ${e.message}"
    }
  }
}
