/*
 * Loads the agents' photos: from the disk cache by hash, else from the directory, keeping only
 * bytes that match the hash the agent published.
 */
package im.moria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import im.moria.app.core.FileBox
import im.moria.app.core.PhotoDiskCache
import im.moria.app.core.agentPhotoDisk
import im.moria.app.core.net.httpBytes
import im.moria.app.model.Agent
import im.moria.app.protocol.AgentPhoto
import im.moria.app.protocol.photoBytesMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Agent id → photo. Photos are fetched only from [directoryUrl]; with none, only cached photos
 * show.
 */
@Composable
fun rememberAgentPhotos(agents: List<Agent>, directoryUrl: String?): Map<String, ImageBitmap> {
    // The disk cache is built once and kept across recompositions; when agentPhotoDisk() yields
    // null there is no cache, so nothing is read from or written to disk.
    val cache = remember { agentPhotoDisk()?.let(::PhotoDiskCache) }
    // Starts empty, so avatars show initials until the first load finishes and replaces the whole
    // map.
    var photos by remember { mutableStateOf(emptyMap<String, ImageBitmap>()) }
    // Agents lacking either a photo URL or a hash are left out. For example, three agents where
    // one has no photoSha256 give two entries.
    val wanted = agents.mapNotNull { a ->
        val url = a.photoUrl ?: return@mapNotNull null
        val sha = a.photoSha256 ?: return@mapNotNull null
        a.id to AgentPhoto(url, sha)
    }
    // A change in the wanted list or the directory restarts this effect, which cancels any load
    // still running.
    LaunchedEffect(wanted, directoryUrl) {
        // Photos load one after another, and the map is replaced only when all are done. An agent
        // whose photo fails is simply absent from the new map.
        photos = wanted.mapNotNull { (id, photo) -> loadAgentPhoto(photo, cache, directoryUrl)?.let { id to it } }.toMap()
    }
    return photos
}

/**
 * Runs on the IO dispatcher because it reads disk, fetches over the network and hashes bytes.
 */
private suspend fun loadAgentPhoto(photo: AgentPhoto, cache: PhotoDiskCache?, directoryUrl: String?): ImageBitmap? =
    withContext(Dispatchers.IO) {
        // A cached entry counts only if its bytes still match the published hash. On a mismatch
        // the code falls through to the directory.
        val cached = cache?.get(photo.sha256)?.takeIf { photoBytesMatch(photo, it, FileBox::sha256Hex) }
        // The URL must sit under the directory: directory "d" and "d/" both give the prefix "d/",
        // so "d/a.png" passes and "dx/a.png" does not. Network errors become null, and only a 200
        // whose body matches the hash is kept and cached.
        val bytes = cached ?: directoryUrl
            ?.takeIf { photo.url.startsWith(it.trimEnd('/') + "/") }
            ?.let { runCatching { httpBytes("GET", photo.url, emptyMap(), null) }.getOrNull() }
            ?.takeIf { it.status == 200 && photoBytesMatch(photo, it.body, FileBox::sha256Hex) }
            ?.body
            ?.also { cache?.put(photo.sha256, it) }
        // Bytes that do not decode as an image give null, so that agent shows no photo.
        bytes?.let(::decodeImage)
    }
