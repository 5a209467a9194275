/*
 * Declares eight Cairo font weights as lazily created FontResource extensions on Res.font and
 * copies them into the font lookup map through the collector function. Each property builds its
 * resource only on first access. The collector reads every property, so calling it creates all
 * eight at once.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix Res uses, so MD plus font/cairo_bold.ttf gives the same full path that
 * Res.readBytes("font/cairo_bold.ttf") reads.
 */
private const val MD: String = "composeResources/fenriria.app.shared.generated.resources/"

@ResourceContentHash(1383318074)
internal val Res.font.cairo_black: FontResource by lazy {
      // The id has the form font:<name>, and the single item carries no qualifiers, so every
      // configuration gets this one file.
      FontResource("font:cairo_black", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_black.ttf", -1, -1),
      ))
    }

@ResourceContentHash(2005060909)
internal val Res.font.cairo_bold: FontResource by lazy {
      FontResource("font:cairo_bold", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_bold.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1356677636)
internal val Res.font.cairo_extrabold: FontResource by lazy {
      FontResource("font:cairo_extrabold", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_extrabold.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-640951206)
internal val Res.font.cairo_extralight: FontResource by lazy {
      FontResource("font:cairo_extralight", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_extralight.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-313496440)
internal val Res.font.cairo_light: FontResource by lazy {
      FontResource("font:cairo_light", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_light.ttf", -1, -1),
      ))
    }

@ResourceContentHash(2015664561)
internal val Res.font.cairo_medium: FontResource by lazy {
      FontResource("font:cairo_medium", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_medium.ttf", -1, -1),
      ))
    }

@ResourceContentHash(670869350)
internal val Res.font.cairo_regular: FontResource by lazy {
      FontResource("font:cairo_regular", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_regular.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-861277764)
internal val Res.font.cairo_semibold: FontResource by lazy {
      FontResource("font:cairo_semibold", setOf(
        ResourceItem(emptySet(), "${MD}font/cairo_semibold.ttf", -1, -1),
      ))
    }

/**
 * Keys are the bare property names without the font: prefix, such as "cairo_bold", and the filled
 * map is what Res.allFontResources exposes.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("cairo_black", Res.font.cairo_black)
  map.put("cairo_bold", Res.font.cairo_bold)
  map.put("cairo_extrabold", Res.font.cairo_extrabold)
  map.put("cairo_extralight", Res.font.cairo_extralight)
  map.put("cairo_light", Res.font.cairo_light)
  map.put("cairo_medium", Res.font.cairo_medium)
  map.put("cairo_regular", Res.font.cairo_regular)
  map.put("cairo_semibold", Res.font.cairo_semibold)
}
