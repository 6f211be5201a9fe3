/*
 * Holds app-wide request channels that any code can write to and UI collectors read. Route and
 * menu requests go into shared flows with one buffered slot, while links and a chat id sit in
 * state flows that keep the latest value until it is replaced.
 */
package im.moria.app.nav

import im.moria.app.core.DeviceLink
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

object AppRequests {
    /** One-shot route requests at app scope. */
    val route = MutableSharedFlow<Route>(extraBufferCapacity = 1)

    /** Menu actions requested from anywhere in the app. */
    val menuAction = MutableSharedFlow<MenuAction>(extraBufferCapacity = 1)

    /**
     * An invite link opened from outside the app. A StateFlow rather than a SharedFlow, so a
     * link that arrives while nobody is collecting is kept instead of dropped.
     */
    val inviteLink = MutableStateFlow<String?>(null)

    /** A device-link opened from outside the app. */
    val deviceLink = MutableStateFlow<String?>(null)

    /** Conversation to open directly. StateFlow so it survives nobody collecting yet. */
    val openChat = MutableStateFlow<String?>(null)

    fun openConversation(conversationId: String) {
        // A blank id is dropped, so openChat never holds an empty or whitespace-only conversation.
        if (conversationId.isBlank()) return
        // Opening the same id twice in a row doesn't notify collectors again, because a StateFlow
        // skips equal values.
        openChat.value = conversationId
    }

    /**
     * Queues a device-link as [deviceLink], or an invite URL of exactly the form
     * `https://app.example/i/<slug>#<material>` (optionally behind a `www.` alias) as
     * [inviteLink]. Any other URL is ignored with no state change.
     *
     * @return whether the URL was recognized and queued
     */
    fun openLink(url: String): Boolean {
        // Trimming first lets a URL with surrounding whitespace match and be stored without it.
        val u = url.trim()
        // Device-link first, invite link next; nothing else is accepted.
        if (DeviceLink.parse(u) != null) {
            deviceLink.value = u
            return true
        }
        // The slug must be non-empty and free of slash, hash and query characters, and something
        // must follow the hash, so a URL ending right after "#" returns false.
        if (!u.matches(Regex("""^https://(www\.)?app\.example/i/[^/#?]+#.+"""))) return false
        inviteLink.value = u
        return true
    }
}
