/*
 * Declares two drawable resources as lazily created extensions on Res.drawable and registers both
 * under their plain names for the drawable lookup map.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

/**
 * Each resource has one item with no qualifiers, so its file is the only variant; the key and id
 * use compose_multiplatform while the file is compose-multiplatform.xml, so lookups go by name,
 * not file name.
 */
@ResourceContentHash(379089144)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource("drawable:compose_multiplatform", setOf( ResourceItem(emptySet(), "${MD}drawable/compose-multiplatform.xml", -1, -1))) }

@ResourceContentHash(-1159228706)
internal val Res.drawable.logo: DrawableResource by lazy { DrawableResource("drawable:logo", setOf( ResourceItem(emptySet(), "${MD}drawable/logo.png", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("logo", Res.drawable.logo)
}
