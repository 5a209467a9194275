/*
 * Defines the fourth block of keys: the remaining perm_view_ entries, two permissions_ labels and
 * the quick_sale_ strings up to quick_sale_success. Each is a lazy StringResource property on
 * Res.string that carries an Arabic-qualified and an unqualified ResourceItem. The collector puts
 * all fifteen into the caller's map under their bare names, which forces every property to
 * initialize. The byte ranges start at 2622 and 1862 and hand off to the next block at 3543 and
 * 2623.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every path below is built by string interpolation on this prefix. Both items of an entry
 * therefore point into the same resource directory and differ only in the values folder.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

/**
 * This block starts where the previous one ended: Arabic perm_view_dashboard ran 67 bytes from
 * 2554, so this entry starts at 2554 + 67 + 1 = 2622.
 */
internal val Res.string.perm_view_expenses: StringResource by lazy { StringResource("string:perm_view_expenses", "perm_view_expenses", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2622, 62), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1862, 46))) }

internal val Res.string.perm_view_inventory: StringResource by lazy { StringResource("string:perm_view_inventory", "perm_view_inventory", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2685, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1909, 47))) }

internal val Res.string.perm_view_products: StringResource by lazy { StringResource("string:perm_view_products", "perm_view_products", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2741, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1957, 46))) }

internal val Res.string.perm_view_reports: StringResource by lazy { StringResource("string:perm_view_reports", "perm_view_reports", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2800, 57), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2004, 41))) }

internal val Res.string.perm_view_warranty: StringResource by lazy { StringResource("string:perm_view_warranty", "perm_view_warranty", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2858, 54), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2046, 46))) }

/**
 * Once built, a lazy property keeps one StringResource for the life of the process, and later
 * reads return that same instance rather than rebuilding its set of items.
 */
internal val Res.string.permissions_close: StringResource by lazy { StringResource("string:permissions_close", "permissions_close", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2913, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2093, 33))) }

internal val Res.string.permissions_configuration: StringResource by lazy { StringResource("string:permissions_configuration", "permissions_configuration", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2955, 73), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2127, 61))) }

internal val Res.string.quick_sale_complete_op: StringResource by lazy { StringResource("string:quick_sale_complete_op", "quick_sale_complete_op", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3029, 66), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2189, 50))) }

internal val Res.string.quick_sale_cost_price: StringResource by lazy { StringResource("string:quick_sale_cost_price", "quick_sale_cost_price", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3096, 57), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2240, 45))) }

internal val Res.string.quick_sale_customer_name: StringResource by lazy { StringResource("string:quick_sale_customer_name", "quick_sale_customer_name", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3154, 60), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2286, 52))) }

/**
 * Offsets count from the start of each file, not from the start of the block, so this entry's
 * default text begins at byte 2339 of values/strings.commonMain.cvr.
 */
internal val Res.string.quick_sale_product_imei: StringResource by lazy { StringResource("string:quick_sale_product_imei", "quick_sale_product_imei", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3215, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2339, 47))) }

internal val Res.string.quick_sale_purchase_from: StringResource by lazy { StringResource("string:quick_sale_purchase_from", "quick_sale_purchase_from", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3271, 56), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2387, 52))) }

internal val Res.string.quick_sale_quick_customer: StringResource by lazy { StringResource("string:quick_sale_quick_customer", "quick_sale_quick_customer", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3328, 57), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2440, 53))) }

/**
 * Sizes of 77 and 65 for one key show that the Arabic and default byte counts vary independently.
 * The next offsets follow as 3386 + 77 + 1 = 3464 and 2494 + 65 + 1 = 2560.
 */
internal val Res.string.quick_sale_sell_full_cash: StringResource by lazy { StringResource("string:quick_sale_sell_full_cash", "quick_sale_sell_full_cash", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3386, 77), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2494, 65))) }

/**
 * This block's final Arabic entry covers bytes 3464 through 3541, which leaves byte 3542 as the
 * one-byte gap before quick_sale_supplier_name at 3543.
 */
internal val Res.string.quick_sale_success: StringResource by lazy { StringResource("string:quick_sale_success", "quick_sale_success", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 3464, 78), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 2560, 62))) }

/**
 * Calling this requires an explicit InternalResourceApi opt-in. The caller passes in a mutable map
 * to be filled and keeps ownership of it.
 */
@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  // The key strings are plain literals, so renaming a property without editing its literal would
  // leave the map entry under the old name.
  map.put("perm_view_expenses", Res.string.perm_view_expenses)
  map.put("perm_view_inventory", Res.string.perm_view_inventory)
  map.put("perm_view_products", Res.string.perm_view_products)
  map.put("perm_view_reports", Res.string.perm_view_reports)
  map.put("perm_view_warranty", Res.string.perm_view_warranty)
  map.put("permissions_close", Res.string.permissions_close)
  map.put("permissions_configuration", Res.string.permissions_configuration)
  map.put("quick_sale_complete_op", Res.string.quick_sale_complete_op)
  map.put("quick_sale_cost_price", Res.string.quick_sale_cost_price)
  map.put("quick_sale_customer_name", Res.string.quick_sale_customer_name)
  map.put("quick_sale_product_imei", Res.string.quick_sale_product_imei)
  map.put("quick_sale_purchase_from", Res.string.quick_sale_purchase_from)
  map.put("quick_sale_quick_customer", Res.string.quick_sale_quick_customer)
  map.put("quick_sale_sell_full_cash", Res.string.quick_sale_sell_full_cash)
  // put would silently overwrite a duplicate key, but the fifteen keys in this list are all
  // different.
  map.put("quick_sale_success", Res.string.quick_sale_success)
}
