package com.soldavel.mppos.ui

// ─────────────────────────────────────────────────────────────────────────────
// All screens, in navigation order.
// ─────────────────────────────────────────────────────────────────────────────

val allScreens = listOf(
    Screen.Dashboard,
    Screen.Sales,
    Screen.QuickSale,
    Screen.Returns,

    Screen.Warranty,
    Screen.Maintenance,
    Screen.Products,
    Screen.AddStock,
    Screen.Inventory,
    Screen.Adjustment,
    Screen.Suppliers,
    Screen.Cheques,
    Screen.Expenses,
    Screen.Reports,
    Screen.Users,
    Screen.Permissions,
    Screen.Backup,
    Screen.StoreSettings
)
