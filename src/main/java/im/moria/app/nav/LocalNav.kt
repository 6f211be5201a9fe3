/*
 * Exposes the Navigator through a static composition local; reading it where none was provided
 * throws.
 */
package im.moria.app.nav

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalNav: ProvidableCompositionLocal<Navigator> =
    staticCompositionLocalOf<Navigator> { error("Navigator not provided") }
