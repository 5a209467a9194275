package com.soldavel.mppos

/**
 * IMEI scans expect 15-digit device codes; GENERAL accepts any barcode.
 */
enum class ScanMode { IMEI, GENERAL }
