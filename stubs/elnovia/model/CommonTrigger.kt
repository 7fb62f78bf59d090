// Stand-in for the framework's common triggers (elnovia.model): named user intents, with the keys
// that fire them.
package elnovia.model

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** A key with the modifiers that must be down; Ctrl also matches Meta. */
class KeyStroke(val key: Key, val ctrl: Boolean = false, val shift: Boolean = false, val alt: Boolean = false) {
  fun matches(event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown && event.key == key && ctrl == (event.isCtrlPressed || event.isMetaPressed) &&
      shift == event.isShiftPressed && alt == event.isAltPressed
}

/** Triggers that actions bind with `shortcut`; those with [keys] also fire from the keyboard. */
enum class CommonTrigger(vararg val keys: KeyStroke) {
  Cancel(KeyStroke(Key.Escape)),
  Confirm(KeyStroke(Key.Enter), KeyStroke(Key.NumPadEnter)),
  Activate(KeyStroke(Key.Enter), KeyStroke(Key.Spacebar)),
  ClosePopup,
  Copy(KeyStroke(Key.C, ctrl = true), KeyStroke(Key.Insert, ctrl = true)),
  Cut(KeyStroke(Key.X, ctrl = true), KeyStroke(Key.Delete, shift = true)),
  Paste(KeyStroke(Key.V, ctrl = true), KeyStroke(Key.Insert, shift = true)),
  FollowHyperLink,
  QuickFixes(KeyStroke(Key.Enter, alt = true)),
  SelectLine,
  SelectRectangle,
  SelectWord,
  SetCaret,
  SetCaretWithSelection,
  ShowContextMenu(KeyStroke(Key(java.awt.event.KeyEvent.VK_CONTEXT_MENU)), KeyStroke(Key.F10, shift = true));

  companion object {
    /** The triggers [event] fires, in declaration order. */
    fun of(event: KeyEvent): List<CommonTrigger> = entries.filter { t -> t.keys.any { it.matches(event) } }
  }
}
