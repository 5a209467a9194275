/*
 * Supplies the third block of string handles, the perm_ keys from perm_add_stock to
 * perm_view_dashboard. Each is a lazily built StringResource whose id is the key with a "string:"
 * prefix, and whose two ResourceItems locate its Arabic and default text by byte range. The
 * collector at the end registers all fifteen into a map the caller provides and builds each handle
 * as it reads it. Offsets start again at 1637 for Arabic and 1165 for default, right after the
 * second block.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The constant is declared again rather than shared because a private top-level const is visible
 * only in its own file.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

/**
 * An item with an empty qualifier set is the default candidate, used when no qualified item
 * matches the environment. So the unqualified range here is what a non-Arabic environment gets.
 */
internal val Res.string.perm_add_stock: StringResource by lazy { StringResource("string:perm_add_stock", "perm_add_stock", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1637, 50), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1165, 34))) }

internal val Res.string.perm_adjust_inventory: StringResource by lazy { StringResource("string:perm_adjust_inventory", "perm_adjust_inventory", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1688, 65), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1200, 53))) }

internal val Res.string.perm_create_sale: StringResource by lazy { StringResource("string:perm_create_sale", "perm_create_sale", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1754, 60), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1254, 40))) }

internal val Res.string.perm_manage_accounts: StringResource by lazy { StringResource("string:perm_manage_accounts", "perm_manage_accounts", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1815, 64), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1295, 48))) }

/**
 * Arabic 1880 + 82 + 1 = 1963 gives the start of perm_manage_cheques, while the default side moves
 * only 1344 + 46 + 1 = 1391. Every Arabic size in this block is larger than its default size, so
 * the gap between the two offsets for a key keeps widening.
 */
internal val Res.string.perm_manage_backup: StringResource by lazy { StringResource("string:perm_manage_backup", "perm_manage_backup", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1880, 82), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1344, 46))) }

internal val Res.string.perm_manage_cheques: StringResource by lazy { StringResource("string:perm_manage_cheques", "perm_manage_cheques", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1963, 63), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1391, 47))) }

internal val Res.string.perm_manage_expenses: StringResource by lazy { StringResource("string:perm_manage_expenses", "perm_manage_expenses", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2027, 68), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1439, 48))) }

internal val Res.string.perm_manage_products: StringResource by lazy { StringResource("string:perm_manage_products", "perm_manage_products", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2096, 64), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1488, 48))) }

internal val Res.string.perm_manage_settings: StringResource by lazy { StringResource("string:perm_manage_settings", "perm_manage_settings", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2161, 68), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1537, 48))) }

/**
 * The property name, the id after "string:" and the key argument all spell perm_manage_users, as
 * must the collector's map key. Only the matching text ties them together.
 */
internal val Res.string.perm_manage_users: StringResource by lazy { StringResource("string:perm_manage_users", "perm_manage_users", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2230, 69), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1586, 41))) }

internal val Res.string.perm_process_return: StringResource by lazy { StringResource("string:perm_process_return", "perm_process_return", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2300, 71), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1628, 47))) }

internal val Res.string.perm_view_accounts: StringResource by lazy { StringResource("string:perm_view_accounts", "perm_view_accounts", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2372, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1676, 46))) }

internal val Res.string.perm_view_cheques: StringResource by lazy { StringResource("string:perm_view_cheques", "perm_view_cheques", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2431, 53), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1723, 41))) }

internal val Res.string.perm_view_cost_price: StringResource by lazy { StringResource("string:perm_view_cost_price", "perm_view_cost_price", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2485, 68), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1765, 48))) }

/**
 * This is the last entry of the block. Its default text spans 47 bytes from 1814, and
 * perm_view_expenses in the next block starts at 1814 + 47 + 1 = 1862.
 */
internal val Res.string.perm_view_dashboard: StringResource by lazy { StringResource("string:perm_view_dashboard", "perm_view_dashboard", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 2554, 67), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1814, 47))) }

/**
 * Calling this requires an InternalResourceApi opt-in. It adds to the given map and never clears
 * it or returns anything.
 */
@InternalResourceApi
internal fun _collectCommonMainString2Resources(map: MutableMap<String, StringResource>) {
  // Reading Res.string.perm_add_stock inside the put runs its lazy initializer, unless something
  // else read the property earlier.
  map.put("perm_add_stock", Res.string.perm_add_stock)
  map.put("perm_adjust_inventory", Res.string.perm_adjust_inventory)
  map.put("perm_create_sale", Res.string.perm_create_sale)
  map.put("perm_manage_accounts", Res.string.perm_manage_accounts)
  map.put("perm_manage_backup", Res.string.perm_manage_backup)
  map.put("perm_manage_cheques", Res.string.perm_manage_cheques)
  map.put("perm_manage_expenses", Res.string.perm_manage_expenses)
  map.put("perm_manage_products", Res.string.perm_manage_products)
  map.put("perm_manage_settings", Res.string.perm_manage_settings)
  map.put("perm_manage_users", Res.string.perm_manage_users)
  map.put("perm_process_return", Res.string.perm_process_return)
  map.put("perm_view_accounts", Res.string.perm_view_accounts)
  map.put("perm_view_cheques", Res.string.perm_view_cheques)
  map.put("perm_view_cost_price", Res.string.perm_view_cost_price)
  // put overwrites on an equal key, but all the perm_ keys in this list are distinct, so none of
  // the fifteen entries replaces another.
  map.put("perm_view_dashboard", Res.string.perm_view_dashboard)
}
