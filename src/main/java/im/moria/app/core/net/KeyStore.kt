/*
 * The network core's small on-device store: the account key, the database key and folder, the
 * staged keys of a rotation (ROTATION_KEYS) and a few names, kept as a properties file in one
 * folder that also holds the transport's database folders.
 */
package im.moria.app.core.net

import java.io.File
import java.util.Properties

/** String values by key, written through to `keys.properties` in [folder]. */
class KeyStore(val folder: File) {
    private val file = File(folder, "keys.properties")
    private val p = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    operator fun get(key: String): String? = p.getProperty(key)

    @Synchronized
    operator fun set(key: String, value: String?) {
        if (value == null) p.remove(key) else p.setProperty(key, value)
        folder.mkdirs()
        file.outputStream().use { p.store(it, null) }
    }

    /** The database folder named [name] inside this store's folder. */
    fun dbFolder(name: String): String = File(folder, "db-$name").path
}
