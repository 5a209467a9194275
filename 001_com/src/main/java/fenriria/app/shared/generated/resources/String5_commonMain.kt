/*
 * Declares fifteen localized string resources and registers them by key. Each resource is built
 * lazily on first access and holds two entries: an Arabic one and a fallback with no qualifier,
 * used when no Arabic locale matches. Both entries point into a compiled .cvr strings file by byte
 * offset and length. _collectCommonMainString5Resources puts every resource into a caller's map
 * under its short key, and reading a resource there triggers its lazy build.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Common path prefix shared by every ResourceItem below; only the values or values-ar folder and
 * the file name follow it.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

/**
 * The two numbers in each ResourceItem are the byte offset and length of the entry in that .cvr
 * file. Here the Arabic entry spans 4476 + 39 = 4515, and the next key starts at 4516, so entries
 * sit back to back with a one-byte gap; the default file follows the same pattern (3344 + 35 =
 * 3379, next at 3380).
 */
internal val Res.string.screen_warranty: StringResource by lazy { StringResource("string:screen_warranty", "screen_warranty", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4476, 39), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3344, 35))) }

/**
 * The first argument is the "string:"-prefixed id; the second is the bare key that lookups and the
 * collector map use.
 */
internal val Res.string.settings_title: StringResource by lazy { StringResource("string:settings_title", "settings_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4516, 58), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3380, 42))) }

internal val Res.string.users_active_checkbox: StringResource by lazy { StringResource("string:users_active_checkbox", "users_active_checkbox", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4575, 57), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3423, 49))) }

internal val Res.string.users_active_label: StringResource by lazy { StringResource("string:users_active_label", "users_active_label", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4633, 34), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3473, 34))) }

internal val Res.string.users_add_new: StringResource by lazy { StringResource("string:users_add_new", "users_add_new", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4668, 53), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3508, 33))) }

internal val Res.string.users_create_new: StringResource by lazy { StringResource("string:users_create_new", "users_create_new", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4722, 52), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3542, 36))) }

internal val Res.string.users_full_name: StringResource by lazy { StringResource("string:users_full_name", "users_full_name", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4775, 55), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3579, 35))) }

internal val Res.string.users_inactive_label: StringResource by lazy { StringResource("string:users_inactive_label", "users_inactive_label", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4831, 48), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3615, 40))) }

internal val Res.string.users_manage_permissions: StringResource by lazy { StringResource("string:users_manage_permissions", "users_manage_permissions", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4880, 72), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3656, 56))) }

internal val Res.string.users_management_title: StringResource by lazy { StringResource("string:users_management_title", "users_management_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 4953, 74), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3713, 50))) }

internal val Res.string.users_permission_level: StringResource by lazy { StringResource("string:users_permission_level", "users_permission_level", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 5028, 66), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3764, 54))) }

/**
 * The Arabic entry (99 bytes) is about twice the length of the default (47), so lengths differ per
 * language and can't be shared between the two items.
 */
internal val Res.string.users_role_defaults: StringResource by lazy { StringResource("string:users_role_defaults", "users_role_defaults", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 5095, 99), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3819, 47))) }

internal val Res.string.users_role_prefix: StringResource by lazy { StringResource("string:users_role_prefix", "users_role_prefix", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 5195, 41), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3867, 33))) }

internal val Res.string.users_title: StringResource by lazy { StringResource("string:users_title", "users_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 5237, 47), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3901, 27))) }

internal val Res.string.users_update_profile: StringResource by lazy { StringResource("string:users_update_profile", "users_update_profile", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 5285, 64), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 3929, 40))) }

/**
 * Marked with the library's internal API annotation, so callers must opt in to use it.
 */
@InternalResourceApi
internal fun _collectCommonMainString5Resources(map: MutableMap<String, StringResource>) {
  // MutableMap.put replaces any earlier value for the same key, so a key registered twice keeps
  // the last resource. Each Res.string access here builds the lazy resource on first use.
  map.put("screen_warranty", Res.string.screen_warranty)
  map.put("settings_title", Res.string.settings_title)
  map.put("users_active_checkbox", Res.string.users_active_checkbox)
  map.put("users_active_label", Res.string.users_active_label)
  map.put("users_add_new", Res.string.users_add_new)
  map.put("users_create_new", Res.string.users_create_new)
  map.put("users_full_name", Res.string.users_full_name)
  map.put("users_inactive_label", Res.string.users_inactive_label)
  map.put("users_manage_permissions", Res.string.users_manage_permissions)
  map.put("users_management_title", Res.string.users_management_title)
  map.put("users_permission_level", Res.string.users_permission_level)
  map.put("users_role_defaults", Res.string.users_role_defaults)
  map.put("users_role_prefix", Res.string.users_role_prefix)
  map.put("users_title", Res.string.users_title)
  map.put("users_update_profile", Res.string.users_update_profile)
}
