package com.soldavel.mppos.utils

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.PageSize
import com.lowagie.text.Phrase
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.formatDate
import java.awt.Color
import java.io.ByteArrayOutputStream
import java.util.Locale

object PdfGenerator {
    // The client's fonts (001_com resources) carry the Arabic glyphs.
    private const val FONT_DIR = "composeResources/fenriria.app.shared.generated.resources/font/"

    private fun loadFont(file: String): BaseFont {
        val bytes = requireNotNull(PdfGenerator::class.java.classLoader.getResourceAsStream(FONT_DIR + file)) { "Font $file not on the classpath" }
            .use { it.readBytes() }
        return BaseFont.createFont(file, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, BaseFont.CACHED, bytes, null)
    }

    private val regular by lazy { loadFont("cairo_regular.ttf") }
    private val bold by lazy { loadFont("cairo_bold.ttf") }

    private val textFont get() = Font(regular, 9f)
    private val headFont get() = Font(bold, 9f)

    fun generateContactStatementPdf(contact: Contact, txs: List<FinancialTransaction>, storeInfo: StoreInfo): ByteArray =
        document(storeInfo, "Account Statement", contactLines(contact)) { doc ->
            doc.add(table(statementTable(txs)))
            doc.add(table(statementTotals(contact, txs), 50f))
        }

    fun generateInvoiceReceiptPdf(invoice: Invoice, items: List<InvoiceItem>, productNames: Map<Int, String>, payments: List<InvoicePayment>, cheques: List<Cheque>, storeInfo: StoreInfo): ByteArray =
        document(storeInfo, "Invoice #${invoice.invoiceNumber}", listOfNotNull(formatDateTime(invoice.dateTime), invoice.customerName)) { doc ->
            doc.add(table(ReportTable(
                listOf("Item", "Qty", "Unit price", "Total"),
                items.map { listOf(productNames[it.productId] ?: "#${it.productId}", it.quantity, it.unitPrice, it.totalPrice) },
                floatArrayOf(5f, 1f, 2f, 2f)
            )))
            doc.add(table(ReportTable(
                listOf("Total", "Amount"),
                listOf(listOf("Total", invoice.totalAmount), listOf("Discount", invoice.discount), listOf("Final amount", invoice.finalAmount)) +
                    payments.map { listOf(it.method.name, it.amount) } + cheques.map { listOf("CHEQUE ${it.chequeNumber}", it.amount) },
                floatArrayOf(3f, 2f)
            ), 50f))
            storeInfo.notes?.takeIf { it.isNotBlank() }?.let { doc.add(lines(listOf(it), textFont)) }
        }

    fun generateDashboardPdf(report: DashboardReport, period: String, storeInfo: StoreInfo): ByteArray =
        document(storeInfo, "Dashboard Report", listOf("Period: $period")) { doc ->
            doc.add(table(dashboardSummary(report), 60f))
            doc.add(table(dailyMovementsTable(report), 60f))
        }

    fun generateTransactionsPdf(txs: List<FinancialTransaction>, startDate: Long, endDate: Long, storeInfo: StoreInfo): ByteArray =
        document(storeInfo, "Transactions", listOf("${formatDate(startDate)} - ${formatDate(endDate)}")) { doc ->
            doc.add(table(transactionsTable(txs)))
            doc.add(table(totalsByType(txs), 60f))
        }

    private fun document(storeInfo: StoreInfo, title: String, info: List<String>, body: (Document) -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        val doc = Document(PageSize.A4, 30f, 30f, 30f, 30f)
        PdfWriter.getInstance(doc, out)
        doc.open()
        doc.add(lines(listOf(storeInfo.name), Font(bold, 14f)))
        doc.add(lines(listOfNotNull(storeInfo.phone, storeInfo.address, storeInfo.email), textFont))
        doc.add(lines(listOf(title), Font(bold, 12f)))
        doc.add(lines(info, textFont))
        body(doc)
        doc.close()
        return out.toByteArray()
    }

    /**
     * Centred lines without borders (a table, so that Arabic is shaped right to left).
     */
    private fun lines(texts: List<String>, font: Font): PdfPTable {
        val t = PdfPTable(1)
        t.widthPercentage = 100f
        texts.filter { it.isNotBlank() }.forEach { t.addCell(cell(it, font, Element.ALIGN_CENTER).apply { border = Rectangle.NO_BORDER }) }
        t.setSpacingAfter(4f)
        return t
    }

    private fun table(report: ReportTable, width: Float = 100f): PdfPTable {
        val t = PdfPTable(report.widths)
        t.widthPercentage = width
        t.setSpacingBefore(6f)
        t.setSpacingAfter(6f)
        t.headerRows = 1
        report.headers.forEach { t.addCell(cell(it, headFont, Element.ALIGN_CENTER).apply { backgroundColor = Color(225, 225, 225) }) }
        report.rows.forEach { row ->
            row.forEach { value ->
                when (value) {
                    is Float -> t.addCell(cell(String.format(Locale.ROOT, "%.2f", value), textFont, Element.ALIGN_RIGHT))
                    is Int -> t.addCell(cell(value.toString(), textFont, Element.ALIGN_RIGHT))
                    else -> t.addCell(cell(value.toString(), textFont, Element.ALIGN_LEFT))
                }
            }
        }
        return t
    }

    private fun cell(text: String, font: Font, align: Int): PdfPCell {
        val c = PdfPCell(Phrase(text, font))
        c.horizontalAlignment = align
        c.setPadding(4f)
        if (text.any { it in '\u0600'..'\u06FF' || it in '\uFB50'..'\uFEFF' }) c.runDirection = PdfWriter.RUN_DIRECTION_RTL
        return c
    }
}
