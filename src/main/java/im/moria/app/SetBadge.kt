/*
 * Updates the app badge and swallows any failure from setAppBadge.
 */
package im.moria.app

internal suspend fun updateBadge(badge: Int) {
    runCatching { setAppBadge(badge) }
}
