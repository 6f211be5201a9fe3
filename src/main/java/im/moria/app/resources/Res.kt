/*
 * Serves as the entry point for this module's resources. It reads raw bytes and returns platform
 * URIs for paths relative to the module's resource directory, and it holds empty namespace objects
 * that the resource properties extend.
 */
package im.moria.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {
    /** Reads the bytes of a file under this module's compose resources directory. */
    @OptIn(InternalResourceApi::class)
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/im.moria.app.resources/" + path)

    /** Returns the platform URI of a file under this module's compose resources directory. */
    @OptIn(InternalResourceApi::class)
    public fun getUri(path: String): String =
        getResourceUri("composeResources/im.moria.app.resources/" + path)

    public object drawable

    public object string

    public object array

    public object plurals

    /**
     * This object has no members. The font properties attach to it as extensions, so they read as
     * Res.font.inter_bold and so on.
     */
    public object font
}
