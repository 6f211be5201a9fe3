package im.moria.app.core

/** One entry from the on-disk photo inventory. */
data class PhotoDiskEntry(val name: String, val size: Long, val usedAt: Long)
