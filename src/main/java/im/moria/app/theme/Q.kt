/*
 * Reads the colors and mono styles currently provided through composition locals.
 */
package im.moria.app.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object Q {
    val colors: MoriaColors
        /**
         * Only reads the nearest provided value and never emits UI.
         */
        @Composable @ReadOnlyComposable get() = LocalMoriaColors.current

    val mono: MoriaMono
        @Composable @ReadOnlyComposable get() = LocalMoriaMono.current
}
