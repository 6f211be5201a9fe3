/*
 * Bundles three text styles and their font family into one value that Compose treats as immutable.
 */
package im.moria.app.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

@Immutable
data class MoriaMono(
    val meta: TextStyle,
    val detail: TextStyle,
    val code: TextStyle,
    val family: FontFamily,
)
