/*
 * Turns a picked picture into the square JPEG that profile and agent photos carry: the centre
 * square, scaled down to PHOTO_SIDE pixels.
 */
package im.moria.app

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** The side of a photo, in pixels. */
const val PHOTO_SIDE = 256

/** The centre square of the picture in [bytes] as a PHOTO_SIDE-pixel JPEG, or null when it is no picture. */
fun squareJpeg(bytes: ByteArray): ByteArray? = runCatching {
    val image = Image.makeFromEncoded(bytes)
    val side = minOf(image.width, image.height).toFloat()
    val out = minOf(PHOTO_SIDE, side.toInt())
    val surface = Surface.makeRasterN32Premul(out, out)
    surface.canvas.drawImageRect(
        image,
        Rect.makeXYWH((image.width - side) / 2, (image.height - side) / 2, side, side),
        Rect.makeWH(out.toFloat(), out.toFloat()),
        FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE),
        null,
        true,
    )
    surface.makeImageSnapshot().encodeToData(EncodedImageFormat.JPEG, 85)?.bytes
}.getOrNull()
