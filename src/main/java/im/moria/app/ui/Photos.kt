/*
 * The photos that avatars show: person id → the profile photo as Base64 (a data URL works too),
 * and agent id → the decoded agent photo.
 */
package im.moria.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image

val LocalPersonPhotos = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

val LocalAgentPhotos = staticCompositionLocalOf<Map<String, ImageBitmap>> { emptyMap() }

/** Decodes image bytes, or null when they are no image. */
internal fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/** Decodes a Base64 photo, with or without a data-URL prefix, or null when it is malformed. */
internal fun decodePhoto(photo: String): ImageBitmap? =
    runCatching { Base64.getDecoder().decode(photo.substringAfter(',')) }.getOrNull()?.let(::decodeImage)
