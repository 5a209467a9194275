/*
 * Builds lookup tables from resource name to resource object, one per resource kind, each filled
 * once on first access by passing a fresh mutable map to collector functions. The maps are exposed
 * with a read-only type, so callers cannot add entries after they are built.
 */
package fenriria.app.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        // The six collectors fill one shared map in this order, so if two of them put the same
        // key, the later put overwrites the earlier entry.
        _collectCommonMainString0Resources(this)
        _collectCommonMainString1Resources(this)
        _collectCommonMainString2Resources(this)
        _collectCommonMainString3Resources(this)
        _collectCommonMainString4Resources(this)
        _collectCommonMainString5Resources(this)
    }
}

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    // No collector runs here, so this map, like the plural map below, is always empty.
    mutableMapOf<String, StringArrayResource>().apply {
    }
}

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
    }
}

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
        _collectCommonMainFont0Resources(this)
    }
}
