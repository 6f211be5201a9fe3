/*
 * The platform's own colour scheme. The desktop has no wallpaper colours to follow, so there is
 * none, and the "Use device colours" choice is not offered.
 */
package im.moria.app

import androidx.compose.material3.ColorScheme

@Suppress("UNUSED_PARAMETER")
fun platformColorScheme(dark: Boolean): ColorScheme? = null
