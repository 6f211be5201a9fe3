/*
 * Storage the photo cache lists, reads, writes and deletes named files through.
 */
package im.moria.app.core

/** The storage the cache talks to, abstracted so it unit-tests. */
interface PhotoDisk {
    fun entries(): List<PhotoDiskEntry>
    fun read(name: String): ByteArray?
    fun write(name: String, bytes: ByteArray)
    fun delete(name: String)
}
