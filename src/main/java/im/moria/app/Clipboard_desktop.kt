/*
 * Reads a file or a bare image from the desktop system clipboard as a PickedFile. hasFile only
 * checks the offered data flavors. read fetches the contents and hands them to fileFrom, which
 * tries a file-manager file list first and otherwise encodes an image as PNG. Both paths reject
 * payloads over MAX_FILE_BYTES through require.
 */
package im.moria.app

import im.moria.app.feature.chat.pastedImageName
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.awt.image.MultiResolutionImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/** The platform's real clipboard. */
internal val platformFileClipboard: FileClipboard = object : FileClipboard {
    private val clipboard get() = Toolkit.getDefaultToolkit().systemClipboard

    // Any exception while querying flavors yields false.
    override fun hasFile(): Boolean = runCatching {
        clipboardHoldsFile(clipboard.availableDataFlavors.toSet())
    }.getOrDefault(false)

    override fun read(): PickedFile? {
        // If getContents fails or returns null, the result is null; exceptions thrown inside
        // fileFrom propagate to the caller.
        val transferable = runCatching { clipboard.getContents(null) }.getOrNull() ?: return null
        return fileFrom(transferable)
    }
}

/** Whether [flavors] offer a file copied in a file manager or a raw image. */
internal fun clipboardHoldsFile(flavors: Set<DataFlavor>): Boolean =
    flavors.contains(DataFlavor.javaFileListFlavor) ||
        (flavors.contains(DataFlavor.imageFlavor) && !flavors.contains(DataFlavor.stringFlavor))

/**
 * When the clipboard offers both a file list and an image, the listed file wins.
 */
internal fun fileFrom(t: Transferable): PickedFile? = copiedFile(t) ?: copiedImage(t)

/** A file copied in a file manager — keeps its original name, not a generated one. */
private fun copiedFile(t: Transferable): PickedFile? {
    val listed = if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) null
    else t.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
    // Only the first entry that is an existing regular file is taken; directories are skipped, and
    // an empty list gives null.
    val file = listed?.filterIsInstance<File>()?.firstOrNull { it.isFile } ?: return null
    // Reject anything over the cap before reading it into memory.
    require(file.length() <= MAX_FILE_BYTES) { "That file is larger than 25 MB." }
    return PickedFile(file.readBytes(), file.name, Files.probeContentType(file.toPath()) ?: "application/octet-stream")
}

/** A bare image — encoded to PNG and given a pasted-image name. */
private fun copiedImage(t: Transferable): PickedFile? {
    val img = if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
        t.getTransferData(DataFlavor.imageFlavor) as? Image
    else null
    val png = img?.let { pngOf(it) } ?: return null
    // The cap applies to the encoded PNG bytes, not to the pixel data.
    require(png.size <= MAX_FILE_BYTES) { "That image is larger than 25 MB." }
    return PickedFile(png, pastedImageName("image/png"), "image/png")
}

/**
 * Encode [img] to PNG. For a `MultiResolutionImage` the widest variant is used.
 * Encoded PNG, never JPEG, so a transparent alpha channel survives.
 */
internal fun pngOf(img: Image): ByteArray? {
    val mr = img as? MultiResolutionImage
    // For example, variants 100 and 200 pixels wide select the 200-pixel one; a plain Image is
    // used as given.
    val src = mr?.resolutionVariants?.maxByOrNull { it.getWidth(null) } ?: img
    val w = src.getWidth(null)
    val h = src.getHeight(null)
    // getWidth and getHeight return -1 while a size is still unknown, so such images give null.
    if (w <= 0 || h <= 0) return null
    // A BufferedImage is written as is; any other Image is first painted into an ARGB buffer.
    val buf = src as? BufferedImage ?: BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { b ->
        val g = b.createGraphics()
        try { g.drawImage(src, 0, 0, null) } finally { g.dispose() }
    }
    val out = ByteArrayOutputStream()
    return if (ImageIO.write(buf, "png", out)) out.toByteArray() else null
}
