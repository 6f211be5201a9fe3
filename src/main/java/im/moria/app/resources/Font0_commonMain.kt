/*
 * Declares each bundled font as a FontResource extension on Res.font and registers them all in one
 * name-keyed map. Each property builds its FontResource lazily, so the object is created once on
 * first access and then reused. _collectCommonMainFont0Resources reads every property, which
 * forces all twelve into existence, and it runs when Res.allFontResources is first read. Every
 * resource points at a single .ttf file with no qualifiers.
 */
package im.moria.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix for every path below. It must match the prefix that Res.readBytes and Res.getUri add, or
 * these font entries and direct reads would resolve to different places.
 */
private const val MD: String = "composeResources/im.moria.app.resources/"

/**
 * The id is "font:" plus the property name, while the map key leaves out the prefix:
 * font:vazirmatn_regular is stored under vazirmatn_regular. The empty qualifier set means this one
 * file serves every locale, theme and density. Its path resolves to
 * composeResources/im.moria.app.resources/font/vazirmatn_regular.ttf.
 */
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.vazirmatn_regular: FontResource by 
      lazy { FontResource("font:vazirmatn_regular", setOf(
    ResourceItem(setOf(), "${MD}font/vazirmatn_regular.ttf", -1, -1)
)) }

  
/**
 * Every property follows the same pattern. Adding a font needs a property here, a .ttf at the
 * matching path, and a put in the collector below. Without the put, the font is missing from
 * Res.allFontResources.
 */
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.jetbrains_mono_medium: FontResource by 
      lazy { FontResource("font:jetbrains_mono_medium", setOf(
    ResourceItem(setOf(), "${MD}font/jetbrains_mono_medium.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.inter_bold: FontResource by 
      lazy { FontResource("font:inter_bold", setOf(
    ResourceItem(setOf(), "${MD}font/inter_bold.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.vazirmatn_medium: FontResource by 
      lazy { FontResource("font:vazirmatn_medium", setOf(
    ResourceItem(setOf(), "${MD}font/vazirmatn_medium.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.inter_tight_semibold: FontResource by 
      lazy { FontResource("font:inter_tight_semibold", setOf(
    ResourceItem(setOf(), "${MD}font/inter_tight_semibold.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.vazirmatn_bold: FontResource by 
      lazy { FontResource("font:vazirmatn_bold", setOf(
    ResourceItem(setOf(), "${MD}font/vazirmatn_bold.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.inter_tight_bold: FontResource by 
      lazy { FontResource("font:inter_tight_bold", setOf(
    ResourceItem(setOf(), "${MD}font/inter_tight_bold.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.inter_medium: FontResource by 
      lazy { FontResource("font:inter_medium", setOf(
    ResourceItem(setOf(), "${MD}font/inter_medium.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.vazirmatn_semibold: FontResource by 
      lazy { FontResource("font:vazirmatn_semibold", setOf(
    ResourceItem(setOf(), "${MD}font/vazirmatn_semibold.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.inter_semibold: FontResource by 
      lazy { FontResource("font:inter_semibold", setOf(
    ResourceItem(setOf(), "${MD}font/inter_semibold.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.inter_regular: FontResource by 
      lazy { FontResource("font:inter_regular", setOf(
    ResourceItem(setOf(), "${MD}font/inter_regular.ttf", -1, -1)
)) }

  
@OptIn(InternalResourceApi::class) @Suppress("UnusedReceiverParameter")
public val Res.font.jetbrains_mono_regular: FontResource by 
      lazy { FontResource("font:jetbrains_mono_regular", setOf(
    ResourceItem(setOf(), "${MD}font/jetbrains_mono_regular.ttf", -1, -1)
)) }

/**
 * put adds or overwrites, so a repeated key keeps its last value. The keys are listed
 * alphabetically, and the LinkedHashMap passed in keeps that order for iteration. The function
 * fills the caller's map and returns nothing.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
  map.put("inter_tight_bold", Res.font.inter_tight_bold)
  map.put("inter_tight_semibold", Res.font.inter_tight_semibold)
  map.put("jetbrains_mono_medium", Res.font.jetbrains_mono_medium)
  map.put("jetbrains_mono_regular", Res.font.jetbrains_mono_regular)
  map.put("vazirmatn_bold", Res.font.vazirmatn_bold)
  map.put("vazirmatn_medium", Res.font.vazirmatn_medium)
  map.put("vazirmatn_regular", Res.font.vazirmatn_regular)
  map.put("vazirmatn_semibold", Res.font.vazirmatn_semibold)
}
