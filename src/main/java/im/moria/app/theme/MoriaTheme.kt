/*
 * The app's theme: picks light or dark from Appearance, then provides the Material colour scheme
 * and typography together with the app's own colour roles, mono styles and bundled font families.
 */
package im.moria.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import im.moria.app.platformColorScheme
import im.moria.app.resources.Res
import im.moria.app.resources.inter_bold
import im.moria.app.resources.inter_medium
import im.moria.app.resources.inter_regular
import im.moria.app.resources.inter_semibold
import im.moria.app.resources.inter_tight_bold
import im.moria.app.resources.inter_tight_semibold
import im.moria.app.resources.jetbrains_mono_medium
import im.moria.app.resources.jetbrains_mono_regular
import im.moria.app.resources.vazirmatn_bold
import im.moria.app.resources.vazirmatn_medium
import im.moria.app.resources.vazirmatn_regular
import im.moria.app.resources.vazirmatn_semibold
import org.jetbrains.compose.resources.Font

/**
 * Readers outside MoriaTheme get the light palette.
 */
val LocalMoriaColors = staticCompositionLocalOf { LightColors }

/**
 * Outside MoriaTheme, the mono styles use the platform Monospace family.
 */
val LocalMoriaMono = staticCompositionLocalOf { moriaMono(FontFamily.Monospace) }

internal val LocalMoriaFonts = staticCompositionLocalOf {
    // No arabic family is passed here, so this default takes whatever default MoriaFonts declares
    // for it.
    MoriaFonts(text = FontFamily.Default, title = FontFamily.Default, mono = FontFamily.Monospace)
}

/** Whether the dark palette is in use: the chosen mode, with System following the platform. */
@Composable
fun isDark(): Boolean = when (Appearance.mode) {
    // This follows the platform setting and recomposes when that setting changes.
    ThemeMode.System -> isSystemInDarkTheme()
    ThemeMode.Light -> false
    ThemeMode.Dark -> true
}

@Composable
fun MoriaTheme(content: @Composable () -> Unit) {
    // One dark value drives both the Material scheme and the app's colour roles.
    val dark = isDark()
    // Device colours replace the Material scheme only; people and agents keep their own colours.
    val scheme = (if (Appearance.deviceColors) platformColorScheme(dark) else null)
        ?: if (dark) DarkScheme else LightScheme
    // The families are rebuilt on every recomposition of MoriaTheme, because the compose-resources
    // Font calls are composable.
    val fonts = MoriaFonts(
        text = FontFamily(
            Font(Res.font.inter_regular, FontWeight.Normal),
            Font(Res.font.inter_medium, FontWeight.Medium),
            Font(Res.font.inter_semibold, FontWeight.SemiBold),
            Font(Res.font.inter_bold, FontWeight.Bold),
        ),
        title = FontFamily(
            Font(Res.font.inter_tight_semibold, FontWeight.SemiBold),
            Font(Res.font.inter_tight_bold, FontWeight.Bold),
        ),
        mono = FontFamily(
            Font(Res.font.jetbrains_mono_regular, FontWeight.Normal),
            Font(Res.font.jetbrains_mono_medium, FontWeight.Medium),
        ),
        arabic = FontFamily(
            Font(Res.font.vazirmatn_regular, FontWeight.Normal),
            Font(Res.font.vazirmatn_medium, FontWeight.Medium),
            Font(Res.font.vazirmatn_semibold, FontWeight.SemiBold),
            Font(Res.font.vazirmatn_bold, FontWeight.Bold),
        ),
    )
    // These locals are static, so providing a changed value recomposes the whole content, not only
    // the composables that read it.
    CompositionLocalProvider(
        LocalMoriaColors provides if (dark) DarkColors else LightColors,
        LocalMoriaMono provides moriaMono(fonts.mono),
        LocalMoriaFonts provides fonts,
    ) {
        // Material typography and the app's own locals are built from the same fonts object, so
        // their families agree.
        MaterialTheme(colorScheme = scheme, typography = moriaTypography(fonts), content = content)
    }
}

/** The style for [text]: text in Arabic script gets the Arabic-script family. */
@Composable
@ReadOnlyComposable
fun TextStyle.forText(text: String): TextStyle =
    if (text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.ARABIC }) {
        // A single Arabic-script character switches the whole style. For example, Hi سلام is set
        // entirely in the arabic family.
        copy(fontFamily = LocalMoriaFonts.current.arabic)
    } else {
        // Without Arabic script, the style keeps whatever family it already had.
        this
    }

/** [TextStyle.forText] in call form; its own JVM name keeps the two apart. */
@Composable
@ReadOnlyComposable
@JvmName("forTextOf")
fun forText(style: TextStyle, text: String): TextStyle = style.forText(text)

/**
 * There are three sizes, 11, 12 and 13 sp, with line heights of 14, 16 and 19 sp. The family is
 * also kept for callers that need it directly.
 */
private fun moriaMono(family: FontFamily) = MoriaMono(
    meta = TextStyle(fontFamily = family, fontSize = 11.sp, lineHeight = 14.sp),
    detail = TextStyle(fontFamily = family, fontSize = 12.sp, lineHeight = 16.sp),
    code = TextStyle(fontFamily = family, fontSize = 13.sp, lineHeight = 19.sp),
    family = family,
)

/** Material's type scale set in the app's families: titles for display and headline, text elsewhere. */
private fun moriaTypography(fonts: MoriaFonts): Typography {
    // Sizes, weights and spacing come from Material's defaults; only fontFamily is replaced
    // through copy.
    val base = Typography()
    fun TextStyle.title() = copy(fontFamily = fonts.title)
    fun TextStyle.text() = copy(fontFamily = fonts.text)
    // All fifteen roles are set: the six display and headline roles use the title family, and the
    // nine title, body and label roles use the text family.
    return Typography(
        displayLarge = base.displayLarge.title(),
        displayMedium = base.displayMedium.title(),
        displaySmall = base.displaySmall.title(),
        headlineLarge = base.headlineLarge.title(),
        headlineMedium = base.headlineMedium.title(),
        headlineSmall = base.headlineSmall.title(),
        titleLarge = base.titleLarge.text(),
        titleMedium = base.titleMedium.text(),
        titleSmall = base.titleSmall.text(),
        bodyLarge = base.bodyLarge.text(),
        bodyMedium = base.bodyMedium.text(),
        bodySmall = base.bodySmall.text(),
        labelLarge = base.labelLarge.text(),
        labelMedium = base.labelMedium.text(),
        labelSmall = base.labelSmall.text(),
    )
}
