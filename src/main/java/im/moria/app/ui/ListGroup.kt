/*
 * A section of a grouped list: an optional small header above a rounded card that holds the rows.
 */
package im.moria.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.theme.Q

/** [title] and [label] are other names for [header]. */
@Composable
fun ListGroup(
    header: String? = null,
    modifier: Modifier = Modifier,
    title: String? = header,
    label: String? = title,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The top padding spaces stacked groups apart; the card spans the full width.
    Column(modifier.fillMaxWidth().padding(top = 16.dp)) {
        // label defaults to title, which defaults to header, so passing header alone is enough. An
        // explicit label wins: header "A" with label "B" shows "B". With all three null, the card
        // comes first with no text above it.
        if (label != null) {
            Text(
                label,
                Modifier.padding(start = 16.dp, bottom = 6.dp),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The Surface gives the rows the card colour, a 1 dp border and 16 dp rounded corners.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Q.colors.card,
            border = BorderStroke(1.dp, Q.colors.border),
        ) {
            // The inner column adds no padding, so each row, such as a GroupRow, brings its own
            // padding and divider.
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}
