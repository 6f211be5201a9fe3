/*
 * The bar at the top of a pushed screen: a back arrow, a one-line title and an optional smaller
 * line under it.
 */
package im.moria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.moria.app.theme.Q

/** [subtitle] is another name for [sub], and [h1] for [title]. No back arrow without [onBack]. */
@Composable
fun QTopBar(
    title: String = "",
    sub: String? = null,
    onBack: (() -> Unit)? = null,
    subtitle: String? = sub,
    h1: String = title,
) {
    // The 56 dp minimum keeps the bar's height when there is only a title line; a subtitle can
    // make it taller.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack a 12 dp spacer takes the arrow's place, so the title does not sit against
        // the screen edge.
        if (onBack != null) {
            // The content description gives the arrow a spoken name for accessibility services.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back") }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        // The weight gives the text column the width left after the arrow, and the end padding
        // keeps long titles off the right edge.
        Column(Modifier.weight(1f).padding(end = 16.dp)) {
            // h1 defaults to title, and an explicit h1 wins. With both left at "", an empty title
            // line is still laid out. A long title ends in an ellipsis on one line.
            Text(h1, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // subtitle defaults to sub. With both null there is no second line.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
