// Stand-in for the framework's common data keys (elnovia.model): data that actions read.
package elnovia.model

import andel.editor.EditorScrollKind
import androidx.compose.ui.unit.DpOffset
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.EditorViewport

object CommonDataKeys {
  val editorModel = DataKey<EditorModel>("editorModel")
  val editorViewport = DataKey<EditorViewport>("editorViewport")
  /** Where a pointer gesture started, in the component's dp coordinates. */
  val originPoint = DataKey<DpOffset>("originPoint")
  val targetPoint = DataKey<DpOffset>("targetPoint")
  val scrollCommandKindX = DataKey<EditorScrollKind>("scrollCommandKindX")
  val scrollCommandKindY = DataKey<EditorScrollKind>("scrollCommandKindY")
  /** Present when an action runs from a menu item. */
  val invokedFromMenu = DataKey<Unit>("invokedFromMenu")
}

/** Ids of actions that other components offer. */
enum class FleetActionIds(val id: ActionId) {
  TerminalPasteFromClipboard(ActionId("terminal.paste.from.clipboard")),
}
