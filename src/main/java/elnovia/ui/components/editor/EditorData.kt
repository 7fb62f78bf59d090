/*
 * The data an editor view works from. EditorModel exposes the current Editor and applies changes
 * through mutate; the StateCell-backed version builds each change on a mutable wrapper of the
 * state and writes the result back. EditorData is the view's input: the caller supplies markup,
 * widgets, renderers and settings, and the editor composable fills in the text, caret, layout and
 * scroll fields from the model. Open-ended settings live in EditorData.meta under the Key objects
 * declared here, each typed by the value it holds. The remaining types are values passed between
 * layout, drawing and input: metrics, hover and drag state, and laid-out widgets.
 */
package elnovia.ui.components.editor

import andel.editor.Anchor
import andel.editor.Editor
import andel.editor.EditorScrollCommand
import andel.editor.MultiCaret
import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.SimpleMutableEditor
import andel.editor.simpleEditor
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Fold
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LinesLayout
import andel.lines.Postline
import andel.text.Text
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import elnovia.Bindings
import elnovia.Cell
import elnovia.ElnoviaContext
import elnovia.ID
import elnovia.ReadScope
import elnovia.StateCell
import elnovia.model.Propagate
import elnovia.model.Theme
import elnovia.model.components.editor.HoverableKind
import elnovia.model.components.editor.MarkupData
import elnovia.model.components.editor.RenderWhitespace
import elnovia.model.components.editor.TextAttributesKey
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.OverlayHostKey
import elnovia.ui.events.HandlerScope
import fleet.compose.foundation.input.InputEvent
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.Key
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.Job

/** Identifies one editor view, e.g. to tell the active editor from the others. */
@JvmInline
value class EditorID(val id: ID)

/** An editor's current state and the way to change it. */
interface EditorModel {
  /**
   * The current state, which actions read (for example writable) before deciding whether to change
   * anything.
   */
  val editor: Editor

  /** Runs [f] as one change; [editor] keeps the state from before it until [f] returns. */
  fun mutate(f: MutableEditor.() -> Unit): Job
}

/** An [EditorModel] over [state]: each change replaces the state with its result. */
fun EditorModel(state: StateCell<SimpleEditorState>): EditorModel = object : EditorModel {
  // Reads the cell on every access, so it always reflects the last completed mutate.
  override val editor: Editor get() = state.value

  // The change is computed inside update from the value passed in, so it builds on the latest
  // state even if the cell changed since editor was last read.
  override fun mutate(f: MutableEditor.() -> Unit): Job {
    // f runs on a SimpleMutableEditor wrapped around the current state, and the state it ends with
    // replaces the cell's value in one update.
    state.update { SimpleMutableEditor(it).apply(f).state }
    // The change is already applied when mutate returns, so the Job is handed back completed.
    return Job().apply { complete() }
  }
}

/** Metrics of one character of a font: size, line height, advance and the leading above the glyphs. */
data class CharacterMetrics(val fontSize: Dp, val lineHeight: Dp, val width: Dp, val topHalfLeading: Dp)

/** Metrics of the editor font, every symbol [charWidth] wide and every line [effectiveLineHeight] high. */
data class MonospacedFontMetrics(val fontSize: Dp, val charWidth: Dp, val effectiveLineHeight: Dp, val topHalfLeading: Dp)

/** The part of the lines to lay out, in pixels: from [xStart], [maxLineWidth] wide. */
data class HorizontalVirtualizationMetrics(val xStart: Float, val maxLineWidth: Int, val approximatedCharWidth: Float)

/** What the pointer hovers: its offset and point, and the hoverable markup there. */
data class EditorHoverData(
  val pointerPosition: Long,
  val pointerPositionDp: DpOffset,
  val intervals: List<Interval<Long, MarkupData>>,
  val hyperlinksEnabled: Boolean,
  val keyboardModifiersOnly: Boolean,
)

/** A drag selection in progress: where it started, the anchors that follow edits, and the click count. */
data class EditorDragState(
  val originPoint: DpOffset? = null,
  val targetPoint: DpOffset? = null,
  val originAnchor: Anchor? = null,
  val lastTargetAnchor: Anchor? = null,
  val originalCaretAnchors: List<CaretAnchor> = emptyList(),
  val clickCount: Int = 1,
)

/** A caret as anchors, so it can be restored after edits. */
data class CaretAnchor(val offset: Anchor, val selectionStart: Anchor, val selectionEnd: Anchor)

/** An interline laid out by the viewport: its box in editor pixels. */
data class InterlineWidget(val interline: Interline, val left: Int, val top: Int, val height: Int, val id: Long, val lineKey: Long)

/** The postlines of one line, to be placed at its right end. */
data class PostlineWidget(val minLeft: Int, val top: Int, val postlines: List<Pair<Long, Postline>>)

/** An indent guide from [top] to [bottom], drawn with the attributes of [key]. */
data class IndentGuide(val key: TextAttributesKey, val top: IntOffset, val bottom: IntOffset)

/** A fold, shown as an inlay at its start. */
data class FoldInlay(val fold: Fold) : Inlay

/** Folds of one line. */
typealias ProjectedFolding = Sequence<Interval<*, Fold>>

/** Inlays of each line with their layouts. */
typealias InliningMap = HashMap<Long, List<Pair<Interval<*, Inlay>, LayoutBuilder>>>

/** What changed between two renderings of the editor. */
class EditorDataChanges

/** Adapts the lines layout to a new width; true once it fits. */
fun interface LinesCacheResizer {
  /**
   * The default resizer in EditorData always answers true and changes nothing.
   */
  fun resize(width: Dp, density: Density, bindings: Bindings, metrics: MonospacedFontMetrics): Boolean
}

/** Present: font metrics are rounded to whole pixels, so symbols align to a grid. */
object AlignSymbolsByGrid : Key<EditorData, Unit>
/** The timestamp of the last scroll command applied, shared with the owner. */
object EditorScrollCommandCellKey : Key<EditorData, StateCell<Long>>
/** Width of the vertical scrollbar area in pixels. */
object EditorVerticalScrollbarAreaWidth : Key<EditorData, Int>
/**
 * Meta keys hold values of the type given as their second parameter; these two take dp widths.
 */
object EditorLeftPaddingWidth : Key<EditorData, Dp>
object EditorRightPaddingWidth : Key<EditorData, Dp>
/** Space below the last line. */
object EditorOverscrollPadding : Key<EditorData, Cell<Dp>>
/**
 * A Boolean flag in meta. A lookup of an unset key gives null rather than false, as the null check
 * on the interline host key in the editor composable relies on.
 */
object HiddenCaretsKey : Key<EditorData, Boolean>
/** The overlay host where this editor places its interlines and postlines. */
object InterlineHostKeyEditorDataKey : Key<EditorData, OverlayHostKey>
/** The host of one editor's interlines and postlines, by [createInterlineHostId]. */
data class InterlineHostKey(val id: Int) : OverlayHostKey()
/** The overlay host of the editor this one is an interline of. */
object ParentInterlineHostKeyEditorDataKey : Key<EditorData, OverlayHostKey>
/** Told of each new viewport and of who scrolled last. */
object EditorViewportObserverKey : Key<EditorData, (EditorViewport, Any) -> Unit>
/**
 * Both hold a Dp in meta and are absent unless the caller puts them there.
 */
object EditorMinWidthKey : Key<EditorData, Dp>
object EditorLineHeightKey : Key<EditorData, Dp>

/** The gutter beside the text: presses within [width] are left to it. */
class GutterLayout(val width: Dp) {
  /**
   * The companion object is itself the meta key, so the layout is read as meta[GutterLayout] and
   * the class serves as both the key and the value type.
   */
  companion object : Key<EditorData, GutterLayout>
}

/**
 * An empty, multi-line, enabled document without soft wrap. EditorData takes its text, caret and
 * lines layout as defaults, so a fresh EditorData describes an empty editor.
 */
private val EmptyEditor = simpleEditor(
  Text.fromString(""), initSelection = false, oneLine = false, enabled = true, softWrap = false,
  scrollCommandTimestamp = 0L, softWrapBuilder = FixedWidthSoftWrapBuilder(), data = BoundedOpenMap.emptyBounded(),
)

/** The theme of an [EditorData] that was given none: [editor] uses the current one. */
internal val EmptyEditorTheme = Theme(persistentMapOf())

/**
 * Default for userActionTimestamp: it always reads 0. The editor composable replaces it with its
 * own cell that changes on every edit.
 */
private object NoUserAction : Cell<Long> {
  override fun ReadScope.read(): Long = 0L
}

/**
 * Ignores the caret and the Boolean and gives every caret the theme's default style.
 */
private val DefaultCaretsHighlighter: @Composable ElnoviaContext.(MultiCaret, Boolean) -> CaretStyle =
  { _, _ -> defaultCaretStyle() }

/**
 * What an editor view shows besides the model: the document-derived fields (filled by [editor]),
 * markup, widgets, popups, renderers and settings in [meta].
 */
data class EditorData(
  val text: Text = EmptyEditor.document.text,
  val mainCaret: MultiCaret = EmptyEditor.multiCaret,
  val auxCarets: List<MultiCaret> = emptyList(),
  val caretsHighlighter: @Composable ElnoviaContext.(MultiCaret, Boolean) -> CaretStyle = DefaultCaretsHighlighter,
  val theme: Theme = EmptyEditorTheme,
  val meta: BoundedOpenMap<EditorData, Any> = BoundedOpenMap.emptyBounded(),
  val linesLayout: LinesLayout = EmptyEditor.linesLayout,
  val folds: Intervals<Long, Fold> = Intervals.empty(),
  val inlays: Intervals<Long, Inlay> = Intervals.empty(),
  /** Widgets below the line of their offset; inline ones push the lines after it down. */
  val interlines: Intervals<Long, Interline> = Intervals.empty(),
  /** Widgets after the text of the line of their offset. */
  val postlines: Intervals<Long, Postline> = Intervals.empty(),
  val markup: Intervals<Long, MarkupData> = Intervals.empty(),
  val scrollCommand: EditorScrollCommand? = null,
  val userActionTimestamp: Cell<Long> = NoUserAction,
  val softWrapEnabled: Boolean = false,
  val guides: List<Int> = emptyList(),
  val guideToSoftWrapBy: Int = -1,
  val linesCacheResizer: LinesCacheResizer = LinesCacheResizer { _, _, _, _ -> true },
  val renderWhitespace: RenderWhitespace = RenderWhitespace.None,
  val popups: List<EditorPopup> = emptyList(),
  val inlayRenderer: @Composable ElnoviaContext.(Inlay) -> Unit = {},
  val interlineRenderer: @Composable ElnoviaContext.(Interline, BoundedOpenMap<EditorData, Any>) -> Unit = { _, _ -> },
  val postlineRenderer: @Composable ElnoviaContext.(List<Pair<Long, Postline>>, BoundedOpenMap<EditorData, Any?>) -> Unit =
    { _, _ -> },
  val emptyStateRenderer: @Composable BoxScope.(BoundedOpenMap<EditorData, Any>) -> Unit = {},
  val inputInterceptor: ((HandlerScope, InputEvent, EditorModel, IEditorViewport, MonospacedFontMetrics) -> Propagate)? = null,
  val hyperLinkSelector: () -> Set<HoverableKind> = { emptySet() },
  val grayCompletion: ((String) -> String)? = null,
)
