/*
 * The clock time somewhere else, for the local time on a person's profile.
 */
package im.moria.app

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The time now in [zone], an IANA zone id such as "Europe/Lisbon", in the short local format; null for an unknown zone. */
fun localTimeIn(zone: String): String? =
    runCatching { ZoneId.of(zone) }.getOrNull()
        ?.let { ZonedDateTime.now(it).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)) }
