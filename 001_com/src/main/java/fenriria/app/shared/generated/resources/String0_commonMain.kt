/*
 * Declares the first alphabetical block of string keys, accounts_balance_label to
 * cheques_due_prefix, as lazily built StringResource handles, plus a collector that registers them
 * by key. Each handle points at a byte range in an Arabic .cvr file and in a default .cvr file. A
 * StringResource is built only when its property is first read, and the collector reads every
 * property here, so calling it builds the whole block. At lookup, the item qualified with
 * LanguageQualifier("ar") matches an Arabic environment and the unqualified item is the fallback.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * A private top-level constant is visible only in its own file, so each chunk file can declare its
 * own MD under the same name without a clash. Every path below is this prefix plus a values or
 * values-ar folder.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

/**
 * The two numbers in each ResourceItem are the byte offset and size of the entry inside its .cvr
 * file. This first key starts at offset 10 in both languages, and the next Arabic entry begins at
 * 10 + 46 + 1 = 57, one byte past this one's end.
 */
internal val Res.string.accounts_balance_label: StringResource by lazy { StringResource("string:accounts_balance_label", "accounts_balance_label", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 10, 46), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 10, 42))) }

internal val Res.string.accounts_debt_label: StringResource by lazy { StringResource("string:accounts_debt_label", "accounts_debt_label", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 57, 43), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 53, 35))) }

internal val Res.string.accounts_no_phone: StringResource by lazy { StringResource("string:accounts_no_phone", "accounts_no_phone", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 101, 57), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 89, 37))) }

internal val Res.string.add_save: StringResource by lazy { StringResource("string:add_save", "add_save", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 159, 24), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 127, 24))) }

internal val Res.string.adjustment_title: StringResource by lazy { StringResource("string:adjustment_title", "adjustment_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 184, 60), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 152, 48))) }

internal val Res.string.backup_cloud_empty: StringResource by lazy { StringResource("string:backup_cloud_empty", "backup_cloud_empty", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 245, 94), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 201, 50))) }

internal val Res.string.backup_desc: StringResource by lazy { StringResource("string:backup_desc", "backup_desc", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 340, 163), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 252, 75))) }

internal val Res.string.backup_title: StringResource by lazy { StringResource("string:backup_title", "backup_title", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 504, 88), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 328, 44))) }

/**
 * The Arabic and default files are laid out independently, so one key has different offsets in
 * each, here 593 and 373. The default side still follows the same rule: 373 + 22 + 1 = 396 for the
 * next key.
 */
internal val Res.string.cancel: StringResource by lazy { StringResource("string:cancel", "cancel", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 593, 30), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 373, 22))) }

internal val Res.string.cheque_dialog_confirm_all: StringResource by lazy { StringResource("string:cheque_dialog_confirm_all", "cheque_dialog_confirm_all", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 624, 89), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 396, 65))) }

internal val Res.string.cheque_dialog_select_bank: StringResource by lazy { StringResource("string:cheque_dialog_select_bank", "cheque_dialog_select_bank", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 714, 61), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 462, 49))) }

internal val Res.string.cheque_dialog_select_date: StringResource by lazy { StringResource("string:cheque_dialog_select_date", "cheque_dialog_select_date", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 776, 65), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 512, 49))) }

internal val Res.string.cheques_bank_prefix: StringResource by lazy { StringResource("string:cheques_bank_prefix", "cheques_bank_prefix", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 842, 43), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 562, 35))) }

internal val Res.string.cheques_due_prefix: StringResource by lazy { StringResource("string:cheques_due_prefix", "cheques_due_prefix", setOf( ResourceItem(setOf(LanguageQualifier("ar")), "${MD}values-ar/strings.commonMain.cvr", 886, 54), ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 598, 34))) }

/**
 * Calling this needs an opt-in to the library's InternalResourceApi. The map belongs to the
 * caller, and this function only adds to it.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // The map key is the bare name, without the "string:" prefix used in the resource id. Reading
  // Res.string.accounts_balance_label here is what runs its lazy initializer.
  map.put("accounts_balance_label", Res.string.accounts_balance_label)
  map.put("accounts_debt_label", Res.string.accounts_debt_label)
  map.put("accounts_no_phone", Res.string.accounts_no_phone)
  map.put("add_save", Res.string.add_save)
  map.put("adjustment_title", Res.string.adjustment_title)
  map.put("backup_cloud_empty", Res.string.backup_cloud_empty)
  map.put("backup_desc", Res.string.backup_desc)
  map.put("backup_title", Res.string.backup_title)
  map.put("cancel", Res.string.cancel)
  map.put("cheque_dialog_confirm_all", Res.string.cheque_dialog_confirm_all)
  map.put("cheque_dialog_select_bank", Res.string.cheque_dialog_select_bank)
  map.put("cheque_dialog_select_date", Res.string.cheque_dialog_select_date)
  map.put("cheques_bank_prefix", Res.string.cheques_bank_prefix)
  // put replaces any earlier value for the same key. The keys in this block are distinct and
  // sorted, and they end just before cheques_filter_status in the next block.
  map.put("cheques_due_prefix", Res.string.cheques_due_prefix)
}
