/*
 * Fixed, fully opaque ARGB colors for the light theme, private to this file. Surfaces darken from
 * white Ground through Surface1 to Surface4. Member names differ from Dark, so the palettes cannot
 * be swapped name for name.
 */
package im.moria.app.theme

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** LIGHT palette. */
private object Light {
    // Surfaces
    val Ground = Color(0xFFFFFFFF)
    val Surface1 = Color(0xFFF4F5F7)
    val Surface2 = Color(0xFFF1F2F5)
    val Surface3 = Color(0xFFEBEDF0)
    val Surface4 = Color(0xFFE3E5EA)

    // Borders / dividers
    val Line = Color(0xFFE6E8EC)
    val Border = Color(0xFFD5D8DF)

    // Text
    val Ink = Color(0xFF16181D)
    val Soft = Color(0xFF5B616E)
    /**
     * Darker than Soft, so on white it has more contrast than Soft, matching the order in Dark.
     */
    val Muted = Color(0xFF4A505C)

    // Accents
    val People = Color(0xFF3A3FC4)
    val PeopleDeep = Color(0xFF2B2F9E)
    val PeopleBg = Color(0xFFE9EAFF)
    val Agent = Color(0xFF0F5F54)
    val AgentBg = Color(0xFFDDF3EF)
    val AgentMark = Color(0xFF14A38B)
    val AgentBorder = Color(0xFFDCEFEA)
    val Ring = Color(0xFFB7791F)

    // Sovereignty
    val Needs = Color(0xFF8A5A0B)
    val NeedsBg = Color(0xFFFFF9EF)
    val NeedsBorder = Color(0xFFF2DDB8)
    val Local = Color(0xFF2F7A3A)
    val OwnerServer = Color(0xFF4A6989)
    val Danger = Color(0xFFB3261E)
}

/** The light palette in the app's colour roles. */
internal val LightColors = MoriaColors(
    human = Light.People, humanTint = Light.PeopleBg,
    agent = Light.Agent, agentTint = Light.AgentBg, agentMark = Light.AgentMark,
    local = Light.Local, ownerServer = Light.OwnerServer, thirdParty = Light.Ring, thirdPartyTint = Light.NeedsBg,
    line = Light.Line, inkSoft = Light.Soft,
    card = Light.Surface1, ink = Light.Ink, onInk = Light.Ground, border = Light.Border,
    bubbleOther = Light.Surface2, bubbleAgent = Light.AgentBg, bubbleAgentBorder = Light.AgentBorder, bubbleAgentText = Light.Ink,
    needs = Light.Needs, needsTint = Light.NeedsBg, needsBorder = Light.NeedsBorder,
    strip = Light.Surface3, stripInk = Light.Muted, code = Light.Surface3,
    send = Light.People, onSend = Light.Ground,
)

/** The light palette as a Material colour scheme: people's indigo leads, agents' teal follows. */
internal val LightScheme = lightColorScheme(
    primary = Light.People, onPrimary = Light.Ground,
    primaryContainer = Light.PeopleBg, onPrimaryContainer = Light.PeopleDeep,
    secondary = Light.Agent, onSecondary = Light.Ground,
    secondaryContainer = Light.AgentBg, onSecondaryContainer = Light.Agent,
    background = Light.Ground, onBackground = Light.Ink,
    surface = Light.Ground, onSurface = Light.Ink,
    surfaceVariant = Light.Surface2, onSurfaceVariant = Light.Soft,
    surfaceContainerLowest = Light.Ground, surfaceContainerLow = Light.Surface1, surfaceContainer = Light.Surface2,
    surfaceContainerHigh = Light.Surface3, surfaceContainerHighest = Light.Surface4,
    outline = Light.Border, outlineVariant = Light.Line,
    error = Light.Danger, onError = Light.Ground,
)
