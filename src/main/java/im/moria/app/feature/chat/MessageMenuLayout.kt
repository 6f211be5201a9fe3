/*
 * Places a bar above an anchor rectangle and a card below it, filling the whole space it is given.
 * Both children are measured at their natural size. Each child lines up with the anchor's left
 * edge, or with its right edge when alignEnd is set, and stays an 8 dp margin inside the screen.
 */
package im.moria.app.feature.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp

internal class MessageMenuLayout(private val anchor: IntRect, private val alignEnd: Boolean) : MeasurePolicy {
  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    // Needs at least two children: index 0 is the bar and index 1 is the card.
    val bar = measurables[0].measure(loose)
    val card = measurables[1].measure(loose)
    val gap = 8.dp.roundToPx(); val edge = 8.dp.roundToPx()
    // With edge 20 px, maxWidth 400, w 100 and anchor.left 350, the range is 20..280, so x becomes
    // 280. When w is wider than maxWidth minus two edges, maxOf shrinks the range to edge..edge,
    // so coerceIn still gets a valid range.
    fun offsetX(w: Int): Int = (if (alignEnd) anchor.right - w else anchor.left).coerceIn(edge, maxOf(edge, constraints.maxWidth - w - edge))
    return layout(constraints.maxWidth, constraints.maxHeight) {
      // Bar above the anchor, clamped to the top edge. Card below the anchor, kept clear of the bar.
      val barY = (anchor.top - bar.height - gap).coerceAtLeast(edge)
      // maxOf lets the bar clearance win over the bottom clamp. On a short screen the card can run
      // past the bottom rather than overlap the bar.
      val cardY = maxOf((anchor.bottom + gap).coerceAtMost(constraints.maxHeight - card.height - edge), barY + bar.height + gap)
      bar.place(offsetX(bar.width), barY)
      card.place(offsetX(card.width), cardY)
    }
  }
}
