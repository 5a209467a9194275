/*
 * Completes the set of string keys: the quick_sale_ supplier and walk-in strings, reports_title,
 * two sales_ keys and the screen_ titles. Each is a lazily built StringResource that locates its
 * Arabic and default text by offset and size. The collector copies all fifteen into the caller's
 * map, keyed by bare name. Offsets start at 3543 and 2623, right after the fourth block, and the
 * last entries here hold the highest ranges in either file.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The prefix is identical to the other blocks' prefix, so every block's items address the same
 * pair of .cvr files.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

internal val Res.string.quick_sale_supplier_name: StringResource by lazy { StringResource("string:quick_sale_supplier_name", "quick_sale_supplier_name", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3543, 60), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2623, 52))) }

/**
 * These are the largest sizes in this block, 124 Arabic bytes and 96 default bytes. The next key
 * therefore starts at 3604 + 124 + 1 = 3729 and 2676 + 96 + 1 = 2773.
 */
internal val Res.string.quick_sale_walk_in_error: StringResource by lazy { StringResource("string:quick_sale_walk_in_error", "quick_sale_walk_in_error", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3604, 124), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2676, 96))) }

internal val Res.string.quick_sale_walk_in_full_pay: StringResource by lazy { StringResource("string:quick_sale_walk_in_full_pay", "quick_sale_walk_in_full_pay", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3729, 119), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2773, 83))) }

internal val Res.string.reports_title: StringResource by lazy { StringResource("string:reports_title", "reports_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3849, 45), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2857, 33))) }

internal val Res.string.sales_id_number: StringResource by lazy { StringResource("string:sales_id_number", "sales_id_number", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3895, 51), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2891, 35))) }

/**
 * Both files store 54 bytes for this key, so the offset gap between the languages stays at 1020
 * across this step: 3947 - 2927 here and 4002 - 2982 for the next key.
 */
internal val Res.string.sales_walk_in_customer: StringResource by lazy { StringResource("string:sales_walk_in_customer", "sales_walk_in_customer", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3947, 54), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2927, 54))) }

internal val Res.string.screen_add_stock: StringResource by lazy { StringResource("string:screen_add_stock", "screen_add_stock", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4002, 52), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2982, 36))) }

internal val Res.string.screen_dashboard: StringResource by lazy { StringResource("string:screen_dashboard", "screen_dashboard", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4055, 52), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3019, 36))) }

internal val Res.string.screen_maintenance: StringResource by lazy { StringResource("string:screen_maintenance", "screen_maintenance", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4108, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3056, 42))) }

internal val Res.string.screen_product_detail: StringResource by lazy { StringResource("string:screen_product_detail", "screen_product_detail", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4155, 65), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3099, 49))) }

/**
 * Lookup chooses between the two ResourceItems by qualifier, not by offset. The numbers matter
 * only for reading the bytes once an item has been chosen.
 */
internal val Res.string.screen_products: StringResource by lazy { StringResource("string:screen_products", "screen_products", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4221, 47), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3149, 35))) }

internal val Res.string.screen_quick_sale: StringResource by lazy { StringResource("string:screen_quick_sale", "screen_quick_sale", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4269, 45), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3185, 41))) }

internal val Res.string.screen_returns: StringResource by lazy { StringResource("string:screen_returns", "screen_returns", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4315, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3227, 34))) }

internal val Res.string.screen_sales: StringResource by lazy { StringResource("string:screen_sales", "screen_sales", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4362, 44), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3262, 28))) }

/**
 * This is the last entry: its Arabic text occupies bytes 4407 through 4474 and its default text
 * bytes 3291 through 3342.
 */
internal val Res.string.screen_suppliers: StringResource by lazy { StringResource("string:screen_suppliers", "screen_suppliers", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4407, 68), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3291, 52))) }

/**
 * Calling this needs an InternalResourceApi opt-in at the call site. Like the four sibling
 * collectors, it touches only the keys declared in its own file.
 */
@InternalResourceApi
internal fun _collectCommonMainString4Resources(map: MutableMap<String, StringResource>) {
  // Map keys drop the "string:" prefix that the StringResource id carries, so a lookup by name
  // uses quick_sale_supplier_name, not string:quick_sale_supplier_name.
  map.put("quick_sale_supplier_name", Res.string.quick_sale_supplier_name)
  map.put("quick_sale_walk_in_error", Res.string.quick_sale_walk_in_error)
  map.put("quick_sale_walk_in_full_pay", Res.string.quick_sale_walk_in_full_pay)
  map.put("reports_title", Res.string.reports_title)
  map.put("sales_id_number", Res.string.sales_id_number)
  map.put("sales_walk_in_customer", Res.string.sales_walk_in_customer)
  map.put("screen_add_stock", Res.string.screen_add_stock)
  map.put("screen_dashboard", Res.string.screen_dashboard)
  map.put("screen_maintenance", Res.string.screen_maintenance)
  map.put("screen_product_detail", Res.string.screen_product_detail)
  map.put("screen_products", Res.string.screen_products)
  map.put("screen_quick_sale", Res.string.screen_quick_sale)
  map.put("screen_returns", Res.string.screen_returns)
  map.put("screen_sales", Res.string.screen_sales)
  // No key in this list repeats a key from the other blocks, so collecting all five blocks into
  // one map gives 75 distinct entries.
  map.put("screen_suppliers", Res.string.screen_suppliers)
}
