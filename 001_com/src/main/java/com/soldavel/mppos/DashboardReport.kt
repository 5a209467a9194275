/*
 * Dashboard figures, with sales split by payment method. topProducts and dailyMovements decode as
 * empty lists when absent.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class DashboardReport(
    val totalSales: Float,
    val totalProfit: Float,
    val totalExpenses: Float,
    val totalInvoices: Int,
    val topProducts: List<String> = emptyList(),
    val cashSales: Float,
    val cardSales: Float,
    val electronicSales: Float,
    val chequeSales: Float,
    val debtSales: Float,
    val lowStockCount: Int,
    val dailyMovements: List<DailyMovement> = emptyList()
)
