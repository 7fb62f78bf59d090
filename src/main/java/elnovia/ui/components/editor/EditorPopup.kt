/*
 * Describes a popup anchored in the editor and supplies the small handlers that a popup host plugs
 * into pointer input, disposal and focus. EditorPopup holds the anchor, the placement and the
 * callbacks. Each handler function or class captures one popup, or its state, and acts on it: a
 * press calls onCancel, a press inside requests focus, focus data publishes the popup under
 * EditorPopupDataKey, and losing focus cancels only a focusable popup. Hover state is shared with
 * the host through a MutableState, which the disposal handler resets.
 */
package elnovia.ui.components.editor

import andel.text.TextRange
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.model.ActionOwnerId
import elnovia.model.DataKey
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.components.PopupPlace
import elnovia.ui.core.MainOverlayHost
import elnovia.ui.core.OverlayHostKey
import fleet.compose.foundation.FocusDataContext
import fleet.util.openmap.BoundedOpenMap

/**
 * A popup shown next to a place in the editor (see [Position]), on the [place] side, extending in
 * [direction]; [onPopupPlace] learns the side it was placed on. A press outside it or focus leaving
 * it (if [focusable]) calls [onCancel], which closes it by dropping it from the editor data.
 */
class EditorPopup(
  val position: Position,
  id: String,
  val actionOwnerId: ActionOwnerId? = null,
  val onCancel: () -> Boolean = { false },
  val focusable: Boolean = false,
  val place: PopupPlace = PopupPlace.Bottom,
  val direction: LayoutDirection = LayoutDirection.Ltr,
  val onPopupPlace: (PopupPlace) -> Unit = {},
  val postlinePopup: Boolean = false,
  val triggerCloseOnOutsideClick: Boolean = true,
  val consumePointerInputEvents: Boolean = true,
  val overlayHostKey: OverlayHostKey = MainOverlayHost,
  val content: @Composable ElnoviaContext.() -> Unit,
) {
  /** Identifies the popup among the editor's popups. */
  val key: String = id

  // Derived from focusable on every read. True gives CloseOnUnfocus, which FocusLayerRootLambda
  // checks before cancelling; false gives NonFocusable, so losing focus never cancels the popup.
  val focusBehavior: PopupFocusPolicy
    get() = if (focusable) PopupFocusPolicy.CloseOnUnfocus else PopupFocusPolicy.NonFocusable

  /** Keeps [point] (in editor dp) from starting left of the text, past the editor's left padding. */
  fun adjustPoint(density: Density, point: DpOffset, meta: BoundedOpenMap<EditorData, Any>): DpOffset =
    point.copy(x = point.x.coerceAtLeast(meta[EditorLeftPaddingWidth] ?: 0.dp))

  /** Where a popup is anchored. */
  sealed class Position {
    /** At a point of the editor, in dp. */
    data class AnchorPointOffset(val offset: DpOffset) : Position()

    /** Below the text at a document offset. */
    data class Offset(val offset: Long) : Position()

    /** Beside a text range; the alignments pick the y within the first and the last line. */
    data class Range(
      val range: TextRange,
      val startLineAlignment: Alignment.Vertical = Alignment.Top,
      val endLineAlignment: Alignment.Vertical = Alignment.Bottom,
    ) : Position()
  }
}

/** The popup that the focused content belongs to, for the actions that close it. */
val EditorPopupDataKey = DataKey<EditorPopup>("editorPopup")

/** Closes [popup] on a press anywhere in the host outside it. */
internal fun closeOnOutsideClickHandler(popup: EditorPopup): suspend AwaitPointerEventScope.() -> Unit = {
  while (true) {
    // Listens in the Main pass and loops for the life of the pointer scope, so every press calls
    // onCancel, not only the first; the Boolean result is ignored here. The handler does not test
    // where the press lands; which presses it sees depends on where it is installed. Moves,
    // releases and scrolls do nothing.
    if (awaitPointerEvent(PointerEventPass.Main).type == PointerEventType.Press) popup.onCancel()
  }
}

/** Reports the end of a hover when the popup leaves the composition while hovered. */
internal class HoverEffectLambda(
  private val isHovered: MutableState<Boolean>,
  private val onHoverChange: State<(Boolean) -> Unit>,
) : (DisposableEffectScope) -> DisposableEffectResult {
  /**
   * Registers only a dispose callback, so nothing runs when the effect starts. Without it, a popup
   * removed while hovered would leave the shared flag at true and never report the exit.
   */
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose {
    // A popup disposed after the pointer already left reports nothing, so no second exit is
    // signalled.
    if (isHovered.value) {
      // Cleared before the callback runs, so a callback that reads the state sees false.
      isHovered.value = false
      // The callback is read through State at dispose time, so the latest one passed in is called,
      // not the one from when the lambda was built.
      onHoverChange.value(false)
    }
  }
}

/** Moves focus into the popup when it is pressed. */
internal class FocusRequesterPointerInputLambda(private val focusRequester: FocusRequester) : suspend (PointerInputScope) -> Unit {
  /**
   * Runs inside one pointer event scope for as long as the input modifier lives.
   */
  override suspend fun invoke(scope: PointerInputScope) = scope.awaitPointerEventScope {
    while (true) {
      // The Initial pass sees the press before the popup's children do, so focus moves in even
      // when a child consumes the press. Every press requests focus again.
      if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press) focusRequester.requestFocus()
    }
  }
}

/** Focus data of a popup that takes no focus. */
internal class NonFocusableFocusModifierLambda(private val popup: EditorPopup) : (FocusDataContext) -> Unit {
  /**
   * Publishes the popup under EditorPopupDataKey, so actions run from this focus context can find
   * the popup and close it.
   */
  override fun invoke(context: FocusDataContext) = context.put(EditorPopupDataKey, popup)
}

/** Focus data of a focusable popup. */
internal class FocusDataModifierLambda(private val popup: EditorPopup) : (FocusDataContext) -> Unit {
  /**
   * Puts the same entry as NonFocusableFocusModifierLambda; the two classes differ only by type.
   */
  override fun invoke(context: FocusDataContext) = context.put(EditorPopupDataKey, popup)
}

/** Called when focus leaves a non-modal popup. */
internal class FocusLayerRootLambda(private val popup: EditorPopup) : () -> Unit {
  override fun invoke() {
    // Only popups built with focusable = true cancel here; for any other popup, focus loss is
    // ignored.
    if (popup.focusBehavior == PopupFocusPolicy.CloseOnUnfocus) popup.onCancel()
  }
}

/** The popup's own content (a lambda: Compose calls content through its function interface). */
@Suppress("FunctionName")
internal fun PopupContentLambda(popup: EditorPopup): @Composable ElnoviaContext.() -> Unit = { popup.content(this) }
