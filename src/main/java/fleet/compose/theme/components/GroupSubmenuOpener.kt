/*
 * Renders a group's children as a nested Menu that receives the parent's activeSubmenuState and
 * delay, so every nesting level works from one state object.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import elnovia.ElnoviaContext

internal val groupSubmenuOpener = { context: ElnoviaContext, item: MenuItem.Group, activeSubmenuState: MutableState<ActiveSubmenuState?>, submenuDelayMs: Long -> @Composable {
  context.Menu(
       entries = item.children,
       searchOptions = item.searchOptions,
       treatAsDefaultMenu = activeSubmenuState.value?.selectFirstItem ?: false,
       dynamicWith = item.dynamicGroupWidth,
       submenuDelayMs = submenuDelayMs,
       activeSubmenuState = activeSubmenuState)
} }
