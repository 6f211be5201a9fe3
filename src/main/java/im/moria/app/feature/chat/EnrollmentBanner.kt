/*
 * A tappable banner saying that [count] agents or computers wait for your review before they join.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.theme.Q

/**
 * The whole Surface is the tap target, tinted with the "needs" colors. The "Review" text is only a
 * label.
 */
@Composable
fun EnrollmentBanner(count: Int, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = Q.colors.needsTint,
        border = BorderStroke(1.dp, Q.colors.needsBorder),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.SmartToy, null, tint = Q.colors.needs)
            Spacer(Modifier.width(12.dp))
            // Only a count of exactly 1 gets the singular sentence. Any other count, even 0, uses
            // the plural with the number.
            Text(
                if (count == 1) "One request to join is waiting for your review" else "$count requests to join are waiting for your review",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("Review", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
    }
}
