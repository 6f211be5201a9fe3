/*
 * The window's width class, which decides between one pane and two.
 */
package im.moria.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class WindowClass {
    Compact,
    Expanded;

    companion object {
        /** Expanded from 840dp on, wide enough for a list beside a detail pane. */
        fun of(width: Dp): WindowClass = if (width >= 840.dp) Expanded else Compact
    }
}

val LocalWindowClass = staticCompositionLocalOf { WindowClass.Compact }
