/*
 * Holds the second block of lazily created StringResource handles, keys cheques_filter_status
 * through nav_sales, plus a collector that copies them into a caller's map under their bare names.
 * The byte offsets carry on from the block before, starting at 941 for Arabic and 633 for default,
 * so the blocks together index one Arabic and one default .cvr file without overlap. Nothing is
 * read from those files here; each handle only records where its text sits so it can be loaded
 * later.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This is the same path prefix as in the other blocks. Between the two items of an entry, the only
 * part of the path that differs is the folder suffix, values-ar or values.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

/**
 * This block picks up from the previous one. The last Arabic entry there gives 886 + 54 + 1 = 941,
 * and the default side gives 598 + 34 + 1 = 633, keeping the one-byte gap across the boundary.
 */
internal val Res.string.cheques_filter_status: StringResource by lazy { StringResource("string:cheques_filter_status", "cheques_filter_status", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 941, 45), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 633, 37))) }

internal val Res.string.cheques_filter_type: StringResource by lazy { StringResource("string:cheques_filter_type", "cheques_filter_type", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 987, 43), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 671, 35))) }

internal val Res.string.cheques_filters: StringResource by lazy { StringResource("string:cheques_filters", "cheques_filters", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1031, 43), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 707, 35))) }

internal val Res.string.cheques_title: StringResource by lazy { StringResource("string:cheques_title", "cheques_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1075, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 743, 33))) }

/**
 * At 20 bytes, this is the shortest default entry in the block, and its successor starts at 777 +
 * 20 + 1 = 798.
 */
internal val Res.string.edit: StringResource by lazy { StringResource("string:edit", "edit", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1117, 28), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 777, 20))) }

internal val Res.string.expenses_title: StringResource by lazy { StringResource("string:expenses_title", "expenses_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1146, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 798, 34))) }

internal val Res.string.inventory_not_available: StringResource by lazy { StringResource("string:inventory_not_available", "inventory_not_available", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1193, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 833, 35))) }

internal val Res.string.inventory_title: StringResource by lazy { StringResource("string:inventory_title", "inventory_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1249, 43), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 869, 35))) }

/**
 * by lazy uses synchronized initialization by default, so concurrent first reads of a property
 * such as this one still produce a single StringResource instance.
 */
internal val Res.string.license_not_activated: StringResource by lazy { StringResource("string:license_not_activated", "license_not_activated", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1293, 73), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 905, 57))) }

internal val Res.string.login_password: StringResource by lazy { StringResource("string:login_password", "login_password", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1367, 50), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 963, 34))) }

internal val Res.string.login_username: StringResource by lazy { StringResource("string:login_username", "login_username", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1418, 54), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 998, 34))) }

internal val Res.string.nav_admin: StringResource by lazy { StringResource("string:nav_admin", "nav_admin", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1473, 37), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1033, 37))) }

internal val Res.string.nav_financial: StringResource by lazy { StringResource("string:nav_financial", "nav_financial", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1511, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1071, 33))) }

internal val Res.string.nav_inventory: StringResource by lazy { StringResource("string:nav_inventory", "nav_inventory", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1553, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1105, 33))) }

/**
 * The default text of this last entry ends at byte 1163. perm_add_stock in the next block
 * therefore starts at 1139 + 25 + 1 = 1165.
 */
internal val Res.string.nav_sales: StringResource by lazy { StringResource("string:nav_sales", "nav_sales", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 1595, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 1139, 25))) }

/**
 * Calling this requires an InternalResourceApi opt-in. It returns nothing, and its only effect is
 * the fifteen put calls on the caller's map.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // Each put both forces the lazy property and stores it, so after one call the whole block is
  // built. The key string must spell the same name as the property, because that literal is the
  // only thing tying a name lookup to the resource.
  map.put("cheques_filter_status", Res.string.cheques_filter_status)
  map.put("cheques_filter_type", Res.string.cheques_filter_type)
  map.put("cheques_filters", Res.string.cheques_filters)
  map.put("cheques_title", Res.string.cheques_title)
  map.put("edit", Res.string.edit)
  map.put("expenses_title", Res.string.expenses_title)
  map.put("inventory_not_available", Res.string.inventory_not_available)
  map.put("inventory_title", Res.string.inventory_title)
  map.put("license_not_activated", Res.string.license_not_activated)
  map.put("login_password", Res.string.login_password)
  map.put("login_username", Res.string.login_username)
  map.put("nav_admin", Res.string.nav_admin)
  map.put("nav_financial", Res.string.nav_financial)
  map.put("nav_inventory", Res.string.nav_inventory)
  // No key repeats within this list, so no put here overwrites another.
  map.put("nav_sales", Res.string.nav_sales)
}
