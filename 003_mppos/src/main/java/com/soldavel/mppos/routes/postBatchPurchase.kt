/*
 * Records a batch purchase from a supplier. It first totals the batch cost and picks the supplier,
 * then creates one purchase header if a supplier was found, and inserts each stock item linked to
 * that header. It then stores every cheque as a pending outgoing cheque and finally writes
 * supplier ledger entries for the purchase and its payments. The supplier id and purchase id
 * worked out at the start are reused by every later insert, so this order of steps is needed.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.BatchStockRequest
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.database.tables.SupplierTransactions

import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

fun postBatchPurchase(items: List<StockItem>, cheques: List<Cheque>, amountPaid: Float, userId: Int,request: BatchStockRequest) {
    // The total adds costPrice × quantity for each item; for example, items of 100 × 1 and 20 × 5
    // give 200.
    val totalBatchCost = items.fold(0f) { total, item -> total + item.costPrice * item.quantity }
    // The last item that names a supplier decides the supplier of the batch
    val currentSupplierId = items.lastOrNull { it.supplierId != null }?.supplierId

    // When no item names a supplier, no Purchases row is made and purchaseId stays null. The stock
    // rows then carry a null purchaseId, and no supplier transactions are written.
    val purchaseId = if (currentSupplierId != null) {
        Purchases.insert { st ->
            st[purchaseNumber] = "PUR-${(0..999999).random()}"
            st[dateTime] = System.currentTimeMillis()
            st[supplierId] = currentSupplierId
            st[Purchases.userId] = userId
            st[totalAmount] = totalBatchCost
            // The header takes request.amountPaid, while the down-payment ledger entry further on
            // uses the amountPaid parameter.
            st[Purchases.amountPaid] = request.amountPaid
            st[notes] = request.notes
        }[Purchases.id]
    } else null

    for (item in items) {
        // An item counts as serialized only when serialNumber has non-blank text; null or blank
        // serials go in as bulk stock with their own quantity.
        val isSerialized = !item.serialNumber.isNullOrBlank()
        if (isSerialized) {
            // Either serial of the new item must not match either serial column of an existing item
            val existing = StockItems.selectAll().where { 
                (StockItems.serialNumber eq item.serialNumber!!) or
                (StockItems.serialNumber2 eq item.serialNumber!!) or
                (if (item.serialNumber2 != null) StockItems.serialNumber eq item.serialNumber2!! else Op.FALSE) or
                (if (item.serialNumber2 != null) StockItems.serialNumber2 eq item.serialNumber2!! else Op.FALSE)
            }.count()
            // Throwing here stops the loop, after inserts for earlier items have already run, and
            // no cheque or ledger inserts follow.
            if (existing > 0) throw Exception("IMEI ${item.serialNumber} or ${item.serialNumber2} already exists in the system!")
        }
        
        StockItems.insert { st ->
            st[productId] = item.productId
            st[supplierId] = item.supplierId
            st[serialNumber] = item.serialNumber
            st[serialNumber2] = item.serialNumber2
            st[quantity] = if (isSerialized) 1 else item.quantity
            st[condition] = item.condition.name
            st[status] = item.status.name
            st[costPrice] = item.costPrice
            st[sellingPrice] = item.sellingPrice
            st[notes] = item.notes
            st[createdAt] = System.currentTimeMillis()
            // Links each stock row to the batch header, or to null when there is no supplier.
            st[StockItems.purchaseId] = purchaseId
        }
    }
    
    for (c in cheques) {
        // Each cheque is saved as PENDING and OUTGOING against the batch supplier, which may be
        // null.
        Cheques.insert { st ->
            st[chequeNumber] = c.chequeNumber
            st[bankId] = c.bankId
            st[amount] = c.amount
            st[dueDate] = c.dueDate
            st[status] = "PENDING"
            st[type] = "OUTGOING"
            st[contactId] = currentSupplierId
            st[notes] = c.notes
        }
    }
    
    // Ledger entries are written only when there is a supplier and the batch total is above zero.
    if (currentSupplierId != null && totalBatchCost > 0) {
        SupplierTransactions.insert { st ->
            st[supplierId] = currentSupplierId
            st[SupplierTransactions.userId] = userId
            st[amount] = totalBatchCost
            st[type] = "PURCHASE"
            st[notes] = "Batch Purchase: ${request.notes ?: ""}"
            st[dateTime] = System.currentTimeMillis()
        }
        // The down payment gets its own PAYMENT entry, tagged with the request's payment method.
        if (amountPaid > 0) {
            SupplierTransactions.insert { st ->
                st[supplierId] = currentSupplierId
                st[SupplierTransactions.userId] = userId
                st[amount] = amountPaid
                st[type] = "PAYMENT"
                st[notes] = "Down payment for batch purchase (${request.paymentMethod.name})"
                st[dateTime] = System.currentTimeMillis()
                st[paymentMethod] = request.paymentMethod.name
            }
        }
        // Cheque amounts are summed as Double and then narrowed to Float, so cheques of 150 and 50
        // give one PAYMENT entry of 200 rather than one per cheque.
        val totalChequesAmount = cheques.sumOf { it.amount.toDouble() }.toFloat()
        if (totalChequesAmount > 0) {
            SupplierTransactions.insert { st ->
                st[supplierId] = currentSupplierId
                st[SupplierTransactions.userId] = userId
                st[amount] = totalChequesAmount
                st[type] = "PAYMENT"
                st[notes] = "Payment via ${cheques.size} cheques"
                st[dateTime] = System.currentTimeMillis()
                st[paymentMethod] = "CHEQUE"
            }
        }
    }
}
