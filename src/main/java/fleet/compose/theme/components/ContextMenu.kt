/*
 * Hosts a context menu and converts application menu items into menu items. contextMenu keeps one
 * menu state and hands it, with the host builder and density, to MenuPopupBuilder. It also updates
 * that state from the showMenu action bound to the ShowContextMenu trigger, and derives the popup
 * visibility from the state through a lens. A transparent focus node scopes the action, and an
 * empty anchor Box positions the popup.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import fleet.compose.foundation.contextActions
import elnovia.ElnoviaContext
import elnovia.lens
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.buildAction
import elnovia.state
import elnovia.ui.components.withCloseablePopup
import elnovia.ui.core.FocusNode
import elnovia.ui.core.emitFocus
import elnovia.ui.core.withFocusNode
import elnovia.ui.withModifier
import elnovia.windowManagement.api.ApplicationMenuItem
import elnovia.windowManagement.extensions.SubmenuMenuItem

/**
 * Lays out [menuHostBuilder] with a context menu: a right-click opens the menu that [menuBuilder]
 * builds at the click point, the ShowContextMenu trigger (the context-menu key, Shift+F10) below
 * the host. [menuBuilder] gets the action context of the place the menu was opened from; an outside
 * click, Escape or a ClosePopup action closes it.
 */
@Composable
fun ElnoviaContext.contextMenu(
  menuBuilder: @Composable (ElnoviaContext, ActionContext) -> Unit,
  menuHostBuilder: @Composable (ElnoviaContext) -> Unit,
) {
  val menuState = state { NullMenuState() }
  // shown is a lens over menuState, so the popup's visibility is read from and written back into
  // the one menu state.
  val shown = lens(menuState, { ShownStateGetter(this, it) }, ShownStateCombiner)
  val showMenu = buildAction(ActionId("context-menu.show"), "Show Context Menu") {
    shortcut(CommonTrigger.ShowContextMenu)
    callback { invocation ->
      menuState.update(AutomaticMenuStateUpdate(invocation.context))
      // The callback only records the invocation context in menuState; the popup follows when that
      // state is read during composition.
      stop()
    }
  }
  // A focus node of its own keeps the trigger to this host and what is inside it.
  withFocusNode(emitFocus { FocusNode.Transparent(it, "context-menu") }) {
    withModifier(Modifier.contextActions(showMenu)) {
      Box {
        // The host is composed first, so the anchor Box after it sits above the host inside the
        // same Box.
        MenuPopupBuilder(menuHostBuilder, LocalDensity.current, menuState)(this@contextMenu)
        // The popup opens below this empty anchor: at the click point, or at the host's bottom left.
        val origin = read(menuState)?.origin
        // E.g. a click recorded at (40.dp, 12.dp) moves the anchor 40 dp right and 12 dp down from
        // the host's top left. Any other origin pins the anchor to the bottom start corner.
        val anchor = if (origin is MenuOrigin.MouseClickPoint) Modifier.offset(origin.point.x, origin.point.y)
        else Modifier.align(Alignment.BottomStart)
        Box(anchor) {
          withCloseablePopup(visibility = shown, provideContent = { MenuBuilderInvoker(menuBuilder, menuState)(this) }) {}
        }
      }
    }
  }
}

/** The application menu [this] as context menu items: submenus become groups. */
fun List<ApplicationMenuItem<*>>.toContextMenu(): List<MenuItem> = map { it.toContextMenuAux() }

/**
 * The cast is unchecked because the type argument is erased; the when branch has already checked
 * that data is a SubmenuMenuItem.
 */
@Suppress("UNCHECKED_CAST")
internal fun ApplicationMenuItem<*>.toContextMenuAux(): MenuItem = when (data) {
  is SubmenuMenuItem -> SubmenuToGroup(this as ApplicationMenuItem<SubmenuMenuItem>)
  else -> MenuItem.Separator
}
