package com.soldavel.mppos.utils

import com.soldavel.mppos.Contact
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.ByteArrayOutputStream

object ExcelGenerator {
    fun generateContactStatementExcel(contact: Contact, txs: List<FinancialTransaction>): ByteArray =
        workbook("Statement", listOf("Account Statement") + contactLines(contact), statementTable(txs), statementTotals(contact, txs))

    fun generateDashboardExcel(report: DashboardReport, period: String): ByteArray =
        workbook("Dashboard", listOf("Dashboard Report", "Period: $period"), dashboardSummary(report), dailyMovementsTable(report))

    fun generateTransactionsExcel(txs: List<FinancialTransaction>): ByteArray =
        workbook("Transactions", listOf("Transactions"), transactionsTable(txs), totalsByType(txs))

    /**
     * One sheet: the title lines, then each table with a bold header row and a blank row after it.
     */
    private fun workbook(sheetName: String, titleLines: List<String>, vararg tables: ReportTable): ByteArray = XSSFWorkbook().use { wb ->
        val sheet = wb.createSheet(sheetName)
        val bold = wb.createCellStyle().apply { setFont(wb.createFont().apply { this.bold = true }) }
        val money = wb.createCellStyle().apply { dataFormat = wb.createDataFormat().getFormat("0.00") }
        var r = 0
        titleLines.forEach { sheet.createRow(r++).createCell(0).apply { setCellValue(it); cellStyle = bold } }
        r++
        for (table in tables) {
            r = writeTable(sheet, r, table, bold, money) + 1
        }
        val columns = tables.maxOf { it.headers.size }
        for (c in 0 until columns) sheet.setColumnWidth(c, if (c == 2) 40 * 256 else 18 * 256)
        val out = ByteArrayOutputStream()
        wb.write(out)
        out.toByteArray()
    }

    private fun writeTable(sheet: Sheet, start: Int, table: ReportTable, bold: CellStyle, money: CellStyle): Int {
        var r = start
        val head = sheet.createRow(r++)
        table.headers.forEachIndexed { c, h -> head.createCell(c).apply { setCellValue(h); cellStyle = bold } }
        for (values in table.rows) {
            val row = sheet.createRow(r++)
            values.forEachIndexed { c, v ->
                val cell = row.createCell(c)
                when (v) {
                    is Float -> { cell.setCellValue(v.toDouble()); cell.cellStyle = money }
                    is Int -> cell.setCellValue(v.toDouble())
                    else -> cell.setCellValue(v.toString())
                }
            }
        }
        return r
    }
}
