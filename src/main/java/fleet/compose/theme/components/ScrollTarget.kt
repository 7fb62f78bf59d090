package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import elnovia.ElnoviaContext
import elnovia.ui.core.LayoutRef
import elnovia.ui.core.layoutRef
import elnovia.ui.withModifier

@Composable
public fun ElnoviaContext.ScrollTarget(
  modifier: Modifier = Modifier,
  content: @Composable ScrollTarget.() -> Unit,
) {
  withModifier(modifier) {
    layoutRef { ref ->
      // A new target is created whenever the layout ref changes
      val target = remember(ref) {
        ScrollTarget(ref)
      }

      // Content runs with the target as receiver, so it always sees the target built for the
      // current layout ref.
      target.content()
    }
  }
}

/** A scroll target: the laid-out node of [layoutRef] is what a scroll command brings into view. */
class ScrollTarget(val layoutRef: LayoutRef)
