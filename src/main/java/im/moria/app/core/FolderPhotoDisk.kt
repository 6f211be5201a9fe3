/*
 * Keeps cached photos as plain files in one directory and picks that directory per operating
 * system. Each successful read sets the file's modification time to now, so the timestamps
 * reported by entries() track least-recent use.
 */
package im.moria.app.core

import java.io.File

/** A directory of photo files; reads refresh the mtime so it can serve as LRU order. */
internal class FolderPhotoDisk(private val dir: File) : PhotoDisk {
    /**
     * listFiles() yields null when the directory is missing or unreadable, so this returns an
     * empty list then; subdirectories are skipped.
     */
    override fun entries(): List<PhotoDiskEntry> =
        dir.listFiles().orEmpty().filter { it.isFile }.map {
            PhotoDiskEntry(it.name, it.length(), it.lastModified())
        }

    /**
     * A missing name or a directory gives null rather than an exception.
     */
    override fun read(name: String): ByteArray? {
        val file = File(dir, name)
        return if (file.isFile) {
            val bytes = file.readBytes()
            file.setLastModified(System.currentTimeMillis()) // read order → LRU order
            bytes
        } else {
            null
        }
    }

    /**
     * The bytes go to a sibling temp file first; if renaming it onto the target fails, the temp is
     * removed and the target written directly.
     */
    override fun write(name: String, bytes: ByteArray) {
        dir.mkdirs()
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(File(dir, name))) { // atomic where the filesystem allows
            tmp.delete()
            File(dir, name).writeBytes(bytes)
        }
    }

    override fun delete(name: String) {
        File(dir, name).delete()
    }
}

/** A per-OS cache directory, or null when the home dir is unavailable. */
internal fun agentPhotoDisk(): PhotoDisk? {
    val home = System.getProperty("user.home") ?: return null
    // A missing os.name falls through to the XDG-style branch.
    val os = (System.getProperty("os.name") ?: "").lowercase()
    val base = when {
        "mac" in os -> File(home, "Library/Caches/Moria")
        "win" in os -> File(System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: "$home/AppData/Local", "Moria/Cache")
        else -> File(System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.cache", "moria")
    }
    return FolderPhotoDisk(File(base, "agent-photos"))
}
