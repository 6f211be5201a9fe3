/*
 * Builds name-keyed lookup tables for each resource kind on Res, each built once on first read.
 * Only the font table gets entries, through _collectCommonMainFont0Resources. The drawable,
 * string, array and plural tables stay empty, so a lookup by name in them returns null.
 */
package im.moria.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
   // LinkedHashMap keeps insertion order, so iterating a table returns names in the order the
   // collector adds them, which is alphabetical for fonts.
   val map = LinkedHashMap<String, DrawableResource>()
    map
}

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by lazy {
   val map = LinkedHashMap<String, StringResource>()
    map
}

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
   val map = LinkedHashMap<String, StringArrayResource>()
    map
}

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
   val map = LinkedHashMap<String, PluralStringResource>()
    map
}

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy {
   val map = LinkedHashMap<String, FontResource>()
   // The first read of allFontResources runs this, which in turn creates every font property
   // below.
   _collectCommonMainFont0Resources(map)
    map
}
