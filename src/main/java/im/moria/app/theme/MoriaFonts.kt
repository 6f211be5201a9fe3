package im.moria.app.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontFamily

/**
 * The app's font families: [text], [title], [mono], and [arabic], which defaults to [text].
 */
@Immutable
data class MoriaFonts(
    val text: FontFamily,
    val title: FontFamily,
    val mono: FontFamily,
    val arabic: FontFamily = text,
)
