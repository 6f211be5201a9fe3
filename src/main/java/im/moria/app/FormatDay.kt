/*
 * A day as people read it, for dated lists such as the group instructions' history.
 */
package im.moria.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The local date of [at] (epoch milliseconds) in the medium local format, such as "Dec 16, 2026". */
fun formatDay(at: Long): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(at))
