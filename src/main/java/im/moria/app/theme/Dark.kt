/*
 * Fixed, fully opaque ARGB colors for the dark theme, private to this file. Surfaces brighten in
 * steps from Lowest, darker than Ground, up through Raised1 to Raised4.
 */
package im.moria.app.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/** DARK palette. */
private object Dark {
    // Surfaces
    val Ground = Color(0xFF0E1116)
    val Lowest = Color(0xFF0B0E12)
    val Raised1 = Color(0xFF12161C)
    val Raised2 = Color(0xFF171B22)
    val Raised3 = Color(0xFF1B2029)
    val Raised4 = Color(0xFF252B36)

    // Borders / dividers
    val Line = Color(0xFF1F2530)
    /**
     * Same value as Raised4, so a Line2 divider drawn on a Raised4 surface does not show.
     */
    val Line2 = Color(0xFF252B36)
    val Border = Color(0xFF343B48)

    // Text
    val Ink = Color(0xFFE8ECF2)
    val Soft = Color(0xFF9AA4B2)
    /**
     * Brighter than Soft, so it stands out more than Soft against these dark surfaces.
     */
    val Muted = Color(0xFFB4BDC9)
    val AgentText = Color(0xFFD3D9E2)

    // Accents
    val People = Color(0xFFA5B4FC)
    val PeopleLight = Color(0xFFC7D0FF)
    val PeopleBg = Color(0xFF252B45)
    val Agent = Color(0xFF5EEAD4)
    val AgentBg = Color(0xFF12332F)
    val AgentBubble = Color(0xFF12171E)
    val AgentBorder = Color(0xFF1E3A36)
    val Ring = Color(0xFFF0B35A)

    // Sovereignty
    val NeedsBg = Color(0xFF1A1710)
    val NeedsBorder = Color(0xFF3A3320)
    val Local = Color(0xFF8FCB89)
    val OwnerServer = Color(0xFF9FB8D6)
    val Danger = Color(0xFFFFB4AB)
}

/** The dark palette in the app's colour roles. */
internal val DarkColors = MoriaColors(
    human = Dark.People, humanTint = Dark.PeopleBg,
    agent = Dark.Agent, agentTint = Dark.AgentBg, agentMark = Dark.Agent,
    local = Dark.Local, ownerServer = Dark.OwnerServer, thirdParty = Dark.Ring, thirdPartyTint = Dark.NeedsBg,
    line = Dark.Line, inkSoft = Dark.Soft,
    card = Dark.Raised1, ink = Dark.Ink, onInk = Dark.Ground, border = Dark.Border,
    bubbleOther = Dark.Raised2, bubbleAgent = Dark.AgentBubble, bubbleAgentBorder = Dark.AgentBorder, bubbleAgentText = Dark.AgentText,
    needs = Dark.Ring, needsTint = Dark.NeedsBg, needsBorder = Dark.NeedsBorder,
    strip = Dark.Raised3, stripInk = Dark.Muted, code = Dark.Raised3,
    send = Dark.People, onSend = Dark.Ground,
)

/** The dark palette as a Material colour scheme: people's indigo leads, agents' teal follows. */
internal val DarkScheme = darkColorScheme(
    primary = Dark.People, onPrimary = Dark.Ground,
    primaryContainer = Dark.PeopleBg, onPrimaryContainer = Dark.PeopleLight,
    secondary = Dark.Agent, onSecondary = Dark.Ground,
    secondaryContainer = Dark.AgentBg, onSecondaryContainer = Dark.Agent,
    background = Dark.Ground, onBackground = Dark.Ink,
    surface = Dark.Ground, onSurface = Dark.Ink,
    surfaceVariant = Dark.Raised2, onSurfaceVariant = Dark.Soft,
    surfaceContainerLowest = Dark.Lowest, surfaceContainerLow = Dark.Raised1, surfaceContainer = Dark.Raised2,
    surfaceContainerHigh = Dark.Raised3, surfaceContainerHighest = Dark.Raised4,
    outline = Dark.Border, outlineVariant = Dark.Line,
    error = Dark.Danger, onError = Dark.Ground,
)
