/*
 * Small shared helpers for dates, tolerant string templating and IMEI pairing.
 */
package com.soldavel.mppos

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A local day as yyyy-MM-dd: shown beside dates and, on the server, a day key that sorts by time.
 */
fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(millis))

/**
 * Without the new JVM name, this extension and the top-level formatDate would both compile to the
 * same static formatDate(long) method.
 */
@JvmName("formatDateOf")
fun Long.formatDate(): String = formatDate(this)

/**
 * Puts the arguments into the %s (or %1$s, %d) placeholders of a translated template in order,
 * without throwing when the counts differ.
 */
fun formatSafe(template: String, vararg args: Any?): String {
    // index counts the arguments used so far: formatSafe("%s of %s", 3) gives "3 of %s".
    var index = 0
    return Regex("%(\\d+\\$)?[sd]").replace(template) { match ->
        if (index < args.size) args[index++].toString() else match.value
    }
}

/**
 * Two IMEIs of one dual-SIM device: both 15 digits, different, with the same 8-digit type code.
 */
fun isImeiPair(first: String, second: String): Boolean {
    // An example pair: 356938035643809 and 356938035643817 share the prefix 35693803.
    val imei = Regex("\\d{15}")
    return first != second && imei.matches(first) && imei.matches(second) && first.take(8) == second.take(8)
}
