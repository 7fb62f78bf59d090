/*
 * Builds context and popup menus on ListView. Menu turns each MenuItem into a row renderer and
 * lists the entry indices in a ListModel. On confirmation it either opens a group's submenu
 * through activeSubmenuState or calls menuItemClick. The row functions share one decoration:
 * menuItemCellColors picks popup list colours, menuCellModifier insets and fills the row, and
 * menuRow centres the row's children vertically. MenuState and MenuOrigin record where a context
 * menu was opened and which action context its items run in.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fleet.compose.theme.DefaultPopupModifier
import elnovia.ElnoviaContext
import elnovia.model.ActionContext
import elnovia.model.ThemeKey
import elnovia.state
import elnovia.ui.components.clickable
import elnovia.ui.components.list.ListItemOpts
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListOptions
import elnovia.ui.components.list.ListState
import elnovia.ui.components.list.ListView
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.withModifier

/** An entry of a [Menu]. */
sealed class MenuItem {
  /** Runs [onClick] when chosen, then closes the menu if [closePopup]. */
  class Action(
    val text: String,
    val shortcut: String? = null,
    val onClick: (ActionContext) -> Unit,
    val closePopup: Boolean = true,
    val enabled: Boolean = true,
    val icon: ThemeKey<String>? = null,
  ) : MenuItem()

  /** Shows a checkmark while [state] is true; choosing it calls [onChange] with the negation. */
  class CheckboxAction(val name: String, val state: () -> Boolean, val onChange: (Boolean) -> Unit) : MenuItem()

  /** Opens a submenu of [children]; one without children is disabled. */
  class Group(
    val name: String,
    val children: List<MenuItem> = emptyList(),
    val enabled: Boolean = true,
    val icon: ThemeKey<String>? = null,
    val indentItemsWithoutIcon: Boolean = false,
    val rightIcon: ThemeKey<String>? = null,
    val searchOptions: SpeedSearchOptions? = null,
    val dynamicGroupWidth: Boolean = false,
  ) : MenuItem()

  /** A caption that cannot be chosen. */
  class Header(
    val name: String,
    val tooltip: String? = null,
    val tailText: String? = null,
    val rightIcon: ThemeKey<String>? = null,
  ) : MenuItem()

  /**
   * A divider row that the cursor never rests on, since the selectable check rejects it.
   */
  object Separator : MenuItem()
}

/**
 * Keeps the given order; calling it with no items gives an empty menu.
 */
fun buildMenu(vararg items: MenuItem): List<MenuItem> = items.toList()

/** The submenu that is open: the index of its group, and whether its first item gets the cursor. */
data class ActiveSubmenuState(val index: Int, val selectFirstItem: Boolean)

/** Where a context menu was opened from, and the action context it runs its items in. */
data class MenuState(val origin: MenuOrigin, val actionContext: ActionContext)

/**
 * Decides where contextMenu places the popup anchor.
 */
sealed class MenuOrigin {
  /** From the keyboard or an action: at the host's default place. */
  object Automatic : MenuOrigin()

  /** From a click at [point], relative to the host. */
  data class MouseClickPoint(val point: DpOffset) : MenuOrigin()
}

/**
 * A menu of [entries] in a popup-styled list: a click or Enter on an action runs it and closes the
 * menu, on a checkbox item toggles it; hovering a group (after [submenuDelayMs]), a click on it, or
 * Right or Enter while it has the cursor, opens its submenu. With [treatAsDefaultMenu] the cursor
 * starts on the first item; with [dynamicWith] its width follows the rows shown, else it never shrinks.
 */
@Composable
fun ElnoviaContext.Menu(
  entries: List<MenuItem>,
  searchOptions: SpeedSearchOptions? = null,
  treatAsDefaultMenu: Boolean = false,
  dynamicWith: Boolean = false,
  submenuDelayMs: Long = 250L,
  activeSubmenuState: MutableState<ActiveSubmenuState?> = remember { mutableStateOf(null) },
) {
  // Built in entry order, so renderers[i] draws entries[i]; the ListModel below hands out the same
  // indices.
  val renderers: List<@Composable (ElnoviaContext, ListItemOpts) -> Unit> = entries.mapIndexed { i, entry ->
    when (entry) {
      is MenuItem.Action -> actionListItem(entry)
      is MenuItem.CheckboxAction -> checkboxItemCell(entry)
      is MenuItem.Group -> groupListItem(i, entry, activeSubmenuState, submenuDelayMs)
      is MenuItem.Header -> @Composable { c: ElnoviaContext, o: ListItemOpts -> headerListItem(c, entry)(o) }
      MenuItem.Separator -> separatorListItem
    }
  }
  // True only for an enabled group with children. Enter on an enabled group with no children falls
  // through to menuItemClick, and Right on it does nothing.
  val openable = { i: Int -> (entries[i] as? MenuItem.Group)?.let { it.enabled && it.children.isNotEmpty() } == true }
  // The list items are the indices 0 until entries.size, so onConfirm, selectableFn and
  // presentation all look entries up by index. Headers and separators cannot be selected, checkbox
  // items always can, and the cursor cell starts at 0.
  val model = ListModel(
    items = entries.indices.toList(),
    renderer = { i, opts -> renderers[i](this, opts) },
    state = state { ListState() },
    focusedIndexCell = state { 0 },
    options = ListOptions(
      speedSearchOptions = searchOptions ?: SpeedSearchOptions.None,
      contentPadding = PaddingValues(vertical = 4.dp),
      selectFirstItem = treatAsDefaultMenu,
    ),
    onConfirm = { i ->
      if (openable(i)) activeSubmenuState.value = ActiveSubmenuState(i, true) else menuItemClick(this, entries[i])
    },
    selectableFn = { i ->
      when (val entry = entries[i]) {
        is MenuItem.Action -> entry.enabled
        is MenuItem.CheckboxAction -> true
        is MenuItem.Group -> entry.enabled
        else -> false
      }
    },
    presentation = { i ->
      when (val entry = entries[i]) {
        is MenuItem.Action -> entry.text
        is MenuItem.CheckboxAction -> entry.name
        is MenuItem.Group -> entry.name
        is MenuItem.Header -> entry.name
        MenuItem.Separator -> ""
      }
    },
  )
  // Unless the width is dynamic, the menu keeps the widest width it had, e.g. while speed search filters it.
  val widest = remember { mutableStateOf(0) }
  // onSizeChanged sits outside widthIn, so it sees the width after the minimum is applied, and
  // widest can only grow. E.g. at density 2 a first width of 240 px sets a 120 dp minimum, so rows
  // filtered down to 180 px still measure 240 px.
  val keepWidth = if (dynamicWith) Modifier else Modifier
    .onSizeChanged { widest.value = maxOf(widest.value, it.width) }
    .widthIn(min = with(LocalDensity.current) { widest.value.toDp() })
  // The key handler is a preview handler, so it sees Right before ListView does.
  withModifier(
    DefaultPopupModifier.then(keepWidth).onPreviewKeyEvent { event ->
      val cursor = model.focusedIndexCell.value
      // Opens only on a key-down of Right with the cursor on an openable group. The range check
      // keeps entries[cursor] from being indexed out of range.
      val open = event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && cursor in entries.indices && openable(cursor)
      if (open) activeSubmenuState.value = ActiveSubmenuState(cursor, true)
      // Returning true consumes the key so ListView does not also act on it. Any other key, or
      // Right on a row that cannot open, passes on to the list.
      open
    }
  ) {
    ListView(model)
  }
}

/** The colours of a menu row: the popup list colours, with secondary text when not [enabled]. */
@Suppress("DEPRECATION")
@Composable
fun ElnoviaContext.menuItemCellColors(opts: ListItemOpts, enabled: Boolean): ItemCellColors {
  val colors = popupItemCellColors(opts)
  // Disabled rows swap only the text colour for the secondary one; fill and border stay those of
  // the row state.
  return if (enabled) colors else colors.copy(text = colors.secondaryText)
}

/** A full-width row filled and outlined in [colors]. */
fun ElnoviaContext.menuCellModifier(colors: ItemCellColors): Modifier {
  // The order of modifiers matters. The outer 4 dp padding insets the fill and border from the
  // menu edges, and the inner 8 dp padding keeps content off the border. In a 200 dp wide menu the
  // filled cell is 192 dp wide and the content gets 176 dp.
  val shape = RoundedCornerShape(4.dp)
  return Modifier
    .fillMaxWidth()
    .padding(horizontal = 4.dp)
    .background(colors.fill, shape)
    .border(Thickness.regular, colors.border, shape)
    .padding(horizontal = 8.dp)
}

/**
 * menuRow applies this inside the filled area, so it adds to the height of the row's fill.
 */
val menuVerticalPadding = 3.dp

/** An action row: icon slot, text (its speed-search match highlighted) and shortcut; a click chooses it. */
@Composable
fun actionItemCell(context: ElnoviaContext, item: MenuItem.Action, opts: ListItemOpts) {
  val colors = context.menuItemCellColors(opts, item.enabled)
  // The handler checks enabled again because a mouse click reaches it even on a row the list will
  // not select.
  context.clickable(onClick = { scope, _ -> if (item.enabled) menuItemClick(scope, item) }) {
    menuRow(context, colors) {
      iconSlot(context, item.icon, true, colors)
      cellText(context, item.text, opts, colors)
      if (item.shortcut != null) {
        // The fixed 16 dp spacer keeps a gap after long text, and the weighted spacer pushes the
        // shortcut to the row's end.
        Spacer(Modifier.width(16.dp))
        Spacer(Modifier.weight(1f))
        context.UiText(item.shortcut, colors.secondaryText)
      }
    }
  }
}

/**
 * A group row: icon slot, name and, at the end, [renderRightIconOverride] if given, else
 * [rightIcon].
 */
@Composable
fun groupItemCell(
  context: ElnoviaContext,
  name: String,
  enabled: Boolean,
  icon: ThemeKey<String>?,
  indentItemsWithoutIcon: Boolean,
  rightIcon: ThemeKey<String>?,
  listItemOpts: ListItemOpts,
  renderRightIconOverride: (@Composable (ElnoviaContext, ItemCellColors) -> Unit)?,
) {
  val colors = context.menuItemCellColors(listItemOpts, enabled)
  menuRow(context, colors) {
    iconSlot(context, icon, indentItemsWithoutIcon, colors)
    cellText(context, name, listItemOpts, colors)
    Spacer(Modifier.width(16.dp))
    Spacer(Modifier.weight(1f))
    // An override replaces the right icon entirely, even when rightIcon is set. The right icon is
    // tinted with the row text colour, so it turns secondary on disabled groups.
    if (renderRightIconOverride != null) renderRightIconOverride(context, colors)
    else if (rightIcon != null) context.Icon(rightIcon, palette = mapOf("icon" to colors.text))
  }
}

/** A caption row in secondary text, with [tailText] and [rightIcon] after it; [tooltip] shows on hover. */
@Composable
fun headerItemCell(
  context: ElnoviaContext,
  opts: ListItemOpts,
  name: String,
  tooltip: String?,
  tailText: String?,
  rightIcon: ThemeKey<String>?,
) {
  // Requesting disabled colours gives headers the same secondary text colour as disabled items.
  val colors = context.menuItemCellColors(opts, enabled = false)
  val row = @Composable {
    // Fill and border are cleared, so a header never shows hover or selection styling, whatever
    // opts holds.
    menuRow(context, colors.copy(fill = Color.Transparent, border = Color.Transparent)) {
      context.UiText(name, colors.secondaryText)
      if (tailText != null) {
        Spacer(Modifier.width(4.dp))
        context.UiText(tailText, colors.secondaryText)
      }
      if (rightIcon != null) {
        Spacer(Modifier.width(16.dp))
        Spacer(Modifier.weight(1f))
        context.Icon(rightIcon, palette = mapOf("icon" to colors.secondaryText))
      }
    }
  }
  if (tooltip != null) {
    // The tooltip body is a popup-styled row, padded by 6 dp, that holds the tooltip text.
    TooltipArea(tooltip = { Row(context.DefaultPopupModifier.padding(6.dp)) { context.UiText(tooltip) } }) { row() }
  } else row()
}

@Composable
fun separatorItemCell(context: ElnoviaContext) {
  context.HorizontalPopupSeparator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
}

@Composable
private fun menuRow(context: ElnoviaContext, colors: ItemCellColors, content: @Composable RowScope.() -> Unit) {
  Row(
    context.menuCellModifier(colors).padding(vertical = menuVerticalPadding),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}

/** The icon, else (when [indent]) a space of its size so that labels line up; then a gap. */
@Composable
private fun iconSlot(context: ElnoviaContext, icon: ThemeKey<String>?, indent: Boolean, colors: ItemCellColors) {
  // The icon is tinted with the row text colour, so it follows state and disabled colouring.
  if (icon != null) context.Icon(icon, palette = mapOf("icon" to colors.text))
  else if (indent) Spacer(Modifier.size(getDefaultIconSize()))
  // The 4 dp gap appears only when the slot holds an icon or an indent spacer. actionItemCell
  // always passes true, so action labels line up whether or not they have icons.
  if (icon != null || indent) Spacer(Modifier.width(4.dp))
}

/** [text] in the row colour, its speed-search match highlighted. */
@Composable
private fun cellText(context: ElnoviaContext, text: String, opts: ListItemOpts, colors: ItemCellColors) {
  val match = opts.matcher?.invoke(text)
  // The matcher gives an inclusive range, which is converted to an exclusive end: a match of 5..8
  // is passed as 5 and 9. With no match the plain text is drawn.
  if (match != null) context.cellTextWithHighlighter(text, match.first, match.last + 1, colors)
  else context.UiText(text, colors.text)
}
