package fleet.compose.theme.components

import androidx.compose.runtime.MutableState
import elnovia.ElnoviaContext

private val groupSubmenuOpener = { listItem: ElnoviaContext, item: MenuItem.Group, activeSubmenuState: MutableState<ActiveSubmenuState?>, submenuDelayMs: Long -> {
  // The submenu reuses the parent's submenu state and delay, and a null state means no default
  // selection.
  Menu(listItem,
       entries = item.children,
       searchOptions = item.searchOptions,
       treatAsDefaultMenu = activeSubmenuState.value?.selectFirstItem ?: false,
       dynamicWith = item.dynamicGroupWidth,
       submenuDelayMs = submenuDelayMs,
       activeSubmenuState = activeSubmenuState)

  Unit
} }
