/*
 * Builds a desktop window that shows the UI library's components side by side, each in a bordered,
 * titled panel with small live examples. `main` sets up the window, window manager, theme and
 * other composition locals, then hands `Gallery` to the library's root. `Gallery` lays out five
 * columns of panels. Most panels keep their own `state` cells and display them in a trailing note,
 * so clicks, typing and drags show up as text. Shared helpers (`panel`, `note`, `sampleEditor`,
 * `markedUp`, `sampleMenu`, `closable`, `pane`, `animatedGif`) keep each example short.
 */
package elnovia.example

import andel.editor.EditorScrollCommand
import andel.editor.EditorScrollKind
import andel.editor.selectedText
import andel.editor.simpleEditor
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.lines.Postline
import andel.text.Text
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.scene.LocalLaunchCommandSendChannel
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import elnovia.ElnoviaContext
import elnovia.impl.effectCoroutineContextCompositionLocal
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.buildAction
import elnovia.model.components.editor.HoverableKind
import elnovia.model.components.editor.MarkupData
import elnovia.model.components.editor.RenderWhitespace
import elnovia.model.components.editor.TextAttributes
import elnovia.model.components.editor.TextAttributesKey
import elnovia.set
import elnovia.state
import elnovia.ui.components.Dropdown
import elnovia.ui.components.FadeOptions
import elnovia.ui.components.FocusTarget
import elnovia.ui.components.SimpleDropdown
import elnovia.ui.components.TextInput
import elnovia.ui.components.TextInputMode
import elnovia.ui.components.borderlessTransparentTextInputStyle
import elnovia.ui.components.defaultTextInputStyle
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.EditorPopup
import elnovia.ui.components.editor.FoldInlay
import elnovia.ui.components.editor.LocalCaretBlinkingEnabled
import elnovia.ui.components.editor.editor
import elnovia.ui.components.errorTextInputStyle
import elnovia.ui.components.largeTextInputStyle
import elnovia.ui.components.list.ListItemOpts
import elnovia.ui.components.list.ListOptions
import elnovia.ui.components.list.ListView
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.components.list.defaultListCell
import elnovia.ui.components.list.listModel
import elnovia.ui.components.scroll
import elnovia.ui.components.split.SplitDirection
import elnovia.ui.components.split.StretchPolicy
import elnovia.ui.components.split.defaultSplitViewOptions
import elnovia.ui.components.split.partPreserveSplitView
import elnovia.ui.components.split.splitView
import elnovia.ui.components.tabs.TabState
import elnovia.ui.components.tabs.tabLabel
import elnovia.ui.components.textInputModel
import elnovia.ui.components.tree.TreeExpansions
import elnovia.ui.components.tree.TreeItem
import elnovia.ui.components.tree.TreePath
import elnovia.ui.components.tree.TreeView
import elnovia.ui.components.tree.TreeViewOptions
import elnovia.ui.components.tree.treeItemCell
import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutBuilderStack
import elnovia.ui.core.LocalWindow
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.emitFocus
import elnovia.ui.core.layoutBuilderStackCompositionLocal
import elnovia.ui.core.rememberFocusRoot
import elnovia.ui.core.scrollTo
import elnovia.ui.core.uiRoot
import elnovia.ui.core.withFocusNode
import elnovia.ui.loop.localWindowManager
import elnovia.ui.withModifier
import elnovia.windowManagement.extensions.createWindow
import elnovia.windowManagement.extensions.emptyOpenPropertyMap
import elnovia.windowManagement.extensions.windowManager
import fleet.compose.foundation.contextActions
import fleet.compose.theme.Analytics
import fleet.compose.theme.DefaultPopupModifier
import fleet.compose.theme.Edge
import fleet.compose.theme.InteractionState
import fleet.compose.theme.LocalAnalytics
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.LocalScale
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.ai.aiButtonStyle
import fleet.compose.theme.ai.aiTextInputColors
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.DefaultSwitchColors
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.HorizontalPopupSeparator
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuButton
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.ScrollTarget
import fleet.compose.theme.components.ShyButton
import fleet.compose.theme.components.ShyButtonColors
import fleet.compose.theme.components.SplitButton
import fleet.compose.theme.components.Switch
import fleet.compose.theme.components.ToggleButton
import fleet.compose.theme.components.ToggleButtonStyle
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.VerticalSeparator
import fleet.compose.theme.components.WebImage
import fleet.compose.theme.components.banner.Banner
import fleet.compose.theme.components.banner.BannerStyle
import fleet.compose.theme.components.banner.InlineBanner
import fleet.compose.theme.components.buildMenu
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.components.button.TileButton
import fleet.compose.theme.components.buttonDecorations
import fleet.compose.theme.components.cellTextWithHighlighter
import fleet.compose.theme.components.combobox.ComboBox
import fleet.compose.theme.components.combobox.LargeComboBox
import fleet.compose.theme.components.contextMenu
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.largeButtonStyle
import fleet.compose.theme.components.progressIndicators.InlineProgressIndicatorBox
import fleet.compose.theme.components.progressIndicators.ProgressBarDeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.components.progressIndicators.ProgressIndicatorBox
import fleet.compose.theme.components.progressIndicators.ProgressInline
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.components.progressIndicators.compoundProgressIndicator
import fleet.compose.theme.components.progressIndicators.elnoviaProgressIndicator
import fleet.compose.theme.components.progressIndicators.setCompletedPercent
import fleet.compose.theme.components.progressIndicators.setDeterminate
import fleet.compose.theme.components.progressIndicators.withProgress
import fleet.compose.theme.components.segmented.DefaultAnimatedSegmentedButtonColors
import fleet.compose.theme.components.segmented.SegmentedButton
import fleet.compose.theme.components.segmented.SegmentedButtonColors
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.compose.theme.keys.paletteTheme
import fleet.compose.theme.layout.GrowAxis
import fleet.compose.theme.layout.draggableArea
import fleet.compose.theme.layout.resizable
import fleet.compose.theme.text.FontRasterSettingsFleetDefaults
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.text.withTypography
import fleet.compose.theme.theme
import fleet.util.EnumSet
import fleet.util.openmap.BoundedOpenMap
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/** Opens the gallery: every component of the library in a labelled panel, under the library's own root. */
fun main() = application {
  // Both are remembered, so the manager and its single window are created once for the life of the
  // application composition rather than on every recomposition.
  val windowManager = remember { windowManager() }
  val window = remember { windowManager.createWindow(emptyOpenPropertyMap()) }
  // The window opens centred at 1600 by 1200 dp, and closing it ends the application through
  // `exitApplication`.
  Window(::exitApplication, rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1600.dp, 1200.dp)), title = "Gallery") {
    // Density is read here, outside the provider, because the theme below is built from it and
    // must be rebuilt when it changes.
    val density = LocalDensity.current
    // Every local the components read is supplied at the top: a light palette theme with
    // typography, unit scale, platform font rasterisation, no-op analytics, the window and its
    // manager, an unbounded command channel, a layout builder stack and an empty coroutine context
    // for effects.
    CompositionLocalProvider(
      LocalTheme provides remember(density) { withTypography(paletteTheme(ThemeKind.Light), density) },
      LocalFontResources provides FontResources(emptyList()),
      LocalScale provides 1f,
      LocalFontRasterizationSettings provides FontRasterSettingsFleetDefaults.defaultForCurrentPlatform(),
      LocalAnalytics provides Analytics.NoopAnalytics,
      LocalWindow provides window,
      localWindowManager provides windowManager,
      LocalLaunchCommandSendChannel provides remember { Channel(capacity = Channel.UNLIMITED) },
      layoutBuilderStackCompositionLocal provides remember { LayoutBuilderStack() },
      effectCoroutineContextCompositionLocal provides { EmptyCoroutineContext },
    ) {
      // `uiRoot` is called with the default context as receiver, so `Gallery` and everything under
      // it runs as `ElnoviaContext` extensions.
      with(ElnoviaContext.Default) {
        uiRoot(rememberFocusRoot("gallery", DebugLocation("gallery")), "gallery") { Gallery() }
      }
    }
  }
}

/**
 * The five columns share one vertical scroll, so they scroll together as one page rather than each
 * on its own.
 */
@Composable
private fun ElnoviaContext.Gallery() {
  // Modifier order matters: the background fills the whole window, the scroll wraps the content,
  // and the padding sits inside the scrolled area.
  Row(
    Modifier.fillMaxSize().background(theme[ThemeKeys.backgroundPrimary]).verticalScroll(rememberScrollState()).padding(6.dp)
  ) {
    // Equal weights of 1f split the row width evenly, so each column gets a fifth of what is left
    // after padding.
    Column(Modifier.weight(1f)) { TextInputs() }
    Column(Modifier.weight(1f)) { Editors() }
    Column(Modifier.weight(1f)) { Selection() }
    Column(Modifier.weight(1f)) { Buttons(); Layouts() }
    Column(Modifier.weight(1f)) { Feedback() }
  }
}

/** A labelled panel with a focus node of its own, so the actions offered in it stay in it. */
@Composable
private fun ElnoviaContext.panel(title: String, content: @Composable ElnoviaContext.() -> Unit) {
  // The node is named after the panel title, which also labels it for debugging.
  withFocusNode(emitFocus { FocusNode.Transparent(it, title) }) {
    Column(
      Modifier.fillMaxWidth().padding(4.dp).border(1.dp, theme[ThemeKeys.border], RoundedCornerShape(6.dp)).padding(8.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // The title uses the link colour so it stands apart from the content.
      UiText(title, color = theme[ThemeKeys.linkTextDefault])
      content()
    }
  }
}

/** A hint or status line. */
@Composable
private fun ElnoviaContext.note(text: String) = UiText(text, color = theme[ThemeKeys.TextSecondary])

/**
 * Text input examples: callbacks, placeholders, completion, multi-line modes, password,
 * decorations, style presets and the built-in context menu.
 */
@Composable
private fun ElnoviaContext.TextInputs() {
  panel("single-line input") {
    // One status cell collects the last input, confirm or cancel event from the first field and is
    // shown by the note at the end of the panel.
    val status = state { "" }
    TextInput(
      "Hello", onInput = { _, s -> status.set("input: $s") }, onConfirm = { _, s -> status.set("confirmed: $s") },
      onCancel = { _, s -> status.set("cancelled: $s") },
    )
    TextInput("", placeholderText = "Placeholder while empty")
    // The completion is the untyped rest of "greeting": typing "gre" yields "eting", and typing
    // "grx" yields "". The emptiness check is needed because every string starts with "", so
    // without it an empty field would offer the whole word.
    TextInput("", placeholderText = "Gray completion: type gre", grayCompletion = { t ->
      if ("greeting".startsWith(t) && t.isNotEmpty()) "greeting".removePrefix(t) else ""
    })
    TextInput("Disabled", enabled = false)
    // While no event has arrived the status is empty, and `ifEmpty` shows the usage hint instead.
    note(read(status).ifEmpty { "Type, Enter confirms, Escape cancels" })
  }
  panel("multi-line and soft-wrapped input") {
    // The field is built from an explicit model so its line mode can be set; the two numbers are
    // passed as they stand.
    TextInput(model = textInputModel("Enter adds lines\nfrom 2 up to 4", textInputMode = TextInputMode.MultiLine(2, 4)))
    // With soft wrap on, the long initial line breaks at the field width instead of scrolling
    // sideways.
    TextInput(
      model = textInputModel(
        "Soft wrap: this long line wraps at the width of the field instead of scrolling sideways",
        softWrapEnabled = true, textInputMode = TextInputMode.MultiSoftLine(1, 3),
      )
    )
  }
  panel("password input") {
    // Keeping the model in a local lets the note below read the stored text.
    val model = textInputModel("secret", password = true)
    TextInput(model = model)
    // The note reads the document text straight from the model state, so it shows what the model
    // stores however the field displays it.
    note("model holds: ${read(model.state).editor.document.text}")
  }
  panel("prefix, suffix, icon; style presets") {
    // Prefix and suffix are composable builders; the suffix uses `note` so it renders in the
    // secondary text colour.
    TextInput("42", prefixBuilder = { UiText("$") }, suffixBuilder = { note("USD") })
    // The icon key is passed positionally after a fresh model.
    TextInput(textInputModel(), ThemeKeys.sync, placeholderText = "Leading icon")
    TextInput("Error style", style = errorTextInputStyle())
    TextInput("Large style", style = largeTextInputStyle())
    // The AI colours replace only the colour part of the default style through `copy`.
    TextInput("AI colours", style = defaultTextInputStyle().copy(colors = aiTextInputColors()))
    TextInput("Borderless transparent style", style = borderlessTransparentTextInputStyle())
  }
  panel("input context menu") {
    // No menu is supplied here; the field's own context menu is what the panel shows.
    TextInput("Right-click me or press Shift+F10")
  }
}

/**
 * The sample source shared by the editor panels; `trimIndent` removes the common leading indent so
 * offsets found in it match what the editor shows.
 */
private val code = """
  fun greet(name: String): String {
      val greeting = "Hello, " + name
      return greeting // docs: https://example.org/greet
  }
""".trimIndent()

/**
 * Markup keys for the sample highlighting; their `key` values index the theme patch in `markedUp`.
 */
private val keyword = TextAttributesKey("gallery.keyword")
private val string = TextAttributesKey("gallery.string")
/**
 * Only the link key is marked as a hyperlink hoverable, which is what `hyperLinkSelector` in
 * `markedUp` selects.
 */
private val link = TextAttributesKey("gallery.link", HoverableKind.Hyperlink)

/** Editor data for [text]: keywords, strings and links marked up, in the current theme. */
@Composable
private fun ElnoviaContext.markedUp(text: String): EditorData = EditorData(
  theme = theme.patch(
    keyword.key to TextAttributes(foreground = theme[ThemeKeys.linkTextDefault]),
    string.key to TextAttributes(foreground = theme[ThemeKeys.bannerBorderPositive]),
    link.key to TextAttributes(foreground = theme[ThemeKeys.linkTextDefault], decoration = NoriaTextDecoration()),
  ),
  markup = Intervals.fromIntervals(
    listOf(Regex("\\b(fun|val|return)\\b") to keyword, Regex("\"[^\"]*\"") to string, Regex("https://\\S+") to link)
      .flatMap { (regex, key) ->
        regex.findAll(text).map { Interval<Long, MarkupData>(it.range.first.toLong(), it.range.first.toLong(), it.range.last + 1L, false, false, key) }
      }
  ),
  hyperLinkSelector = { setOf(HoverableKind.Hyperlink) },
)

/** An editor on [text] in a scroll container [height] high, showing [data]; returns its model. */
@Composable
private fun ElnoviaContext.sampleEditor(
  text: String,
  data: EditorData = markedUp(text),
  softWrap: Boolean = false,
  height: Int = 76,
): EditorModel {
  // The editor lives in a state cell created on first composition. Later changes to `text` or
  // `softWrap` therefore do not rebuild it.
  val editorState = state {
    simpleEditor(Text.fromString(text), false, false, true, softWrap, 0L, FixedWidthSoftWrapBuilder(), BoundedOpenMap.emptyBounded())
  }
  // The model is remembered against the state cell, so it is created again only if the cell itself
  // changes.
  val model = remember(editorState) { EditorModel(editorState) }
  // `FocusTarget` makes the fixed-height box focusable, so the editor inside can receive keys.
  FocusTarget(Modifier.fillMaxWidth().height(height.dp).border(1.dp, theme[ThemeKeys.border])) {
    // A soft-wrapped editor wraps to the width, so it scrolls only vertically; otherwise long
    // lines need horizontal scrolling too.
    scroll(if (softWrap) ScrollDirection.VERTICAL else ScrollDirection.BOTH) { editor(model, data) }
  }
  return model
}

/**
 * Editor examples built on `sampleEditor`: plain view, mouse selection, typing, programmatic
 * scrolling, popups and links, and line decorations.
 */
@Composable
private fun ElnoviaContext.Editors() {
  panel("editor view; a text input's steady caret under LocalCaretBlinkingEnabled = false") {
    sampleEditor(code)
    // The override applies only inside this provider block, so only this text input gets the
    // steady caret while the editor above keeps its default.
    CompositionLocalProvider(LocalCaretBlinkingEnabled provides false) { TextInput("Steady caret here") }
  }
  panel("caret and selection by mouse") {
    val model = sampleEditor(code)
    // The note is built from the editor state at composition, showing the current selection inside
    // quotes.
    note("Click, Shift+click, drag, double/triple click. Selected: \"${model.editor.selectedText()}\"")
  }
  panel("typing, paste, system selection") {
    val model = sampleEditor("Type here or paste (Ctrl+V).\n")
    // The count comes from the document's `charCount`, so typing or pasting changes the number
    // shown.
    note("${model.editor.document.text.charCount} characters")
  }
  panel("scrolling") {
    val text = (1..60).joinToString("\n") { "line $it" }
    val model = sampleEditor(text, height = 90)
    Button("Scroll to line 20", onClick = {
      val offset = text.indexOf("line 20").toLong()
      model.mutate { scrollCommand = EditorScrollCommand(offset, offset, System.nanoTime()) }
    })
  }
  panel("popups, hover, hyperlinks") {
    // `shown` controls whether the popup is in the editor data; `followed` counts uses of the
    // follow-link action.
    val shown = state { false }
    val followed = state { 0 }
    // The popup is anchored at document offset 4. Its cancel handler hides it by clearing `shown`
    // and returns true.
    val popup = EditorPopup(EditorPopup.Position.Offset(4), "gallery.popup", onCancel = { shown.set(false); true }) {
      Box(DefaultPopupModifier.padding(6.dp)) { UiText("A popup at offset 4") }
    }
    // The action is remembered so it is built once. Its callback increments the counter and calls
    // `stop()` after handling the trigger.
    val follow = remember {
      buildAction(ActionId("gallery.followLink"), "Follow Link") {
        shortcut(CommonTrigger.FollowHyperLink)
        callback { followed.update { it + 1 }; stop() }
      }
    }
    // The follow-link action is attached around the column holding the editor, so it is offered
    // while the editor is the target.
    withModifier(Modifier.contextActions(follow)) {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The popup list is non-empty only while `shown` is true, so the button shows it and
        // cancelling removes it.
        sampleEditor(code, markedUp(code).copy(popups = if (read(shown)) listOf(popup) else emptyList()))
        Button("Show popup", onClick = { shown.set(true) })
        note("Hover the link for a hand cursor; links followed: ${read(followed)}")
      }
    }
  }
  // Line decorations anchored by offsets found in the sample: an inlay and an interline at the
  // parameter, a fold over the string literal and a postline at `return`.
  panel("inlays, folds, interlines, postlines, guides, whitespace, soft wrap") {
    val paramAt = code.indexOf("name:").toLong()
    val foldFrom = code.indexOf("\"Hello").toLong()
    val returnAt = code.indexOf("return").toLong()
    // The interline is placed inline, is one line high by ratio and passes events through, as its
    // three overrides state.
    val interline = object : Interline {
      override val propagateEvents = true
      override val placement = Interline.Placement.Inline
      override val height = LineBasedHeight.fromRatio(1f)
    }
    // Every interval uses its own first argument, 1 to 4, and the remaining positions follow the
    // pattern used in `markedUp`.
    val data = markedUp(code).copy(
      inlays = Intervals.fromIntervals(listOf(Interval<Long, Inlay>(1L, paramAt, paramAt, false, false, object : Inlay {}))),
      folds = Intervals.fromIntervals(listOf(Interval<Long, Fold>(2L, foldFrom, foldFrom + 9, false, false, object : Fold {}))),
      interlines = Intervals.fromIntervals(listOf(Interval<Long, Interline>(3L, paramAt, paramAt, false, false, interline))),
      postlines = Intervals.fromIntervals(listOf(Interval<Long, Postline>(4L, returnAt, returnAt, false, false, object : Postline {}))),
      inlayRenderer = { inlay -> note(if (inlay is FoldInlay) "..." else "hint ") },
      interlineRenderer = { _, _ -> note("an interline below the first line") },
      postlineRenderer = { _, _ -> note("a postline") },
      guides = listOf(24),
      renderWhitespace = RenderWhitespace.All,
    )
    // Soft wrap is on and the box is taller, so the wrapped line, fold, interline and postline fit
    // without scrolling sideways.
    sampleEditor(code, data, softWrap = true, height = 130)
  }
}

/**
 * Twelve sample items shared by the dropdowns, combo boxes and list; several begin with the same
 * letter, which exercises filtering and type-to-search.
 */
private val fruits = listOf("Apple", "Apricot", "Banana", "Cherry", "Date", "Fig", "Grape", "Kiwi", "Lemon", "Mango", "Orange", "Peach")

/** Menu entries: an action with icon and shortcut, a checkbox, a header, a separator and a group. */
@Composable
private fun ElnoviaContext.sampleMenu(status: elnovia.StateCell<String>): List<MenuItem> {
  // The checkbox state is created here, so each call site of `sampleMenu` owns its own checked
  // value, starting as true.
  val checked = state { true }
  return buildMenu(
    MenuItem.Header("Edit"),
    MenuItem.Action("Refresh", "Ctrl+R", onClick = { status.set("Refresh") }, icon = ThemeKeys.sync),
    MenuItem.CheckboxAction("Word wrap", { checked.value }, { checked.set(it) }),
    MenuItem.Separator,
    MenuItem.Group("More", buildMenu(MenuItem.Action("Nested action", onClick = { status.set("Nested action") }))),
  )
}

/**
 * Selection examples: dropdowns, combo boxes, a list, a tree, menus and tab labels.
 */
@Composable
private fun ElnoviaContext.Selection() {
  panel("dropdown") {
    // Each dropdown keeps its chosen item in its own state cell, starting at "Banana" and
    // "Cherry".
    Dropdown(fruits, state { "Banana" })
    SimpleDropdown(fruits, state { "Cherry" })
  }
  panel("combo box") {
    // Both combo boxes write their confirmed item into the same `picked` cell, so the note shows
    // whichever confirmed last.
    val picked = state { "" }
    ComboBox(textInputModel(), listModel(fruits, onConfirm = { picked.set(it) }) { item, opts -> defaultListCell(item, opts) })
    LargeComboBox(textInputModel(), listModel(fruits, onConfirm = { picked.set(it) }) { item, opts -> defaultListCell(item, opts) })
    note("Type to filter, Up/Down, Enter. Picked: ${read(picked)}")
  }
  panel("list view") {
    val confirmed = state { "" }
    // Speed search is configured with a custom state cell that starts as false.
    val options = ListOptions(speedSearchOptions = SpeedSearchOptions.Custom(state { false }))
    ListView(listModel(fruits, options, onConfirm = { confirmed.set(it) }) { item, opts -> defaultListCell(item, opts) }, Modifier.height(120.dp))
    note("Arrows, typing searches, Enter confirms: ${read(confirmed)}")
  }
  panel("tree view") {
    // A local helper builds a tree item whose cell renders the node's name.
    fun node(name: String, vararg children: TreeItem) = TreeItem(name, children.toList()) { _, opts -> treeItemCell(name, opts) }
    // The tree has two roots: "src", holding "main" (which holds "Gallery.kt") and "test", and
    // "README.md".
    val roots = listOf(node("src", node("main", node("Gallery.kt")), node("test")), node("README.md"))
    // The initial expansions hold the path made of "src" alone, so that root starts open. Clicking
    // toggles nodes, as `toggleOnClick` requests.
    TreeView(roots, TreeViewOptions(toggleOnClick = true, spacing = 0.dp), Modifier.height(120.dp), state { TreeExpansions(setOf(TreePath(listOf("src")))) })
  }
  // The menu and its entries are built once per composition and shown both inline and as a context
  // menu, so both report into the same status.
  panel("menus and context menus") {
    val status = state { "" }
    val entries = sampleMenu(status)
    // The inline menu gets a fixed 220 dp width through `withModifier`.
    withModifier(Modifier.width(220.dp)) { Menu(entries) }
    // The context menu's builder receives a context and renders the same entries in it;
    // right-clicking the 40 dp box below opens it.
    contextMenu({ context, _ -> context.Menu(entries) }) {
      Box(Modifier.fillMaxWidth().height(40.dp).background(theme[ThemeKeys.listItemBackgroundHovered]), Alignment.Center) {
        UiText("Right-click here")
      }
    }
    note("Chosen: ${read(status)}")
  }
  panel("tab label") {
    // One label per `TabState` entry, each titled with the entry's name and shown in that state.
    Row { TabState.entries.forEach { tabLabel(it.name, it) } }
  }
}

/** Segment colours from the list-item keys. */
private object SegmentColors : SegmentedButtonColors {
  /**
   * Selection takes precedence over hover: a selected segment keeps the selected background even
   * while hovered.
   */
  @Composable
  override fun ElnoviaContext.containerColor(selected: Boolean, interactionState: InteractionState) = theme[when {
    selected -> ThemeKeys.listItemBackgroundSelected
    interactionState == InteractionState.Hovered -> ThemeKeys.listItemBackgroundHovered
    else -> ThemeKeys.listItemBackgroundDefault
  }]

  /**
   * Content, icon and border colours ignore selection and hover, so only the container changes
   * between segments.
   */
  @Composable
  override fun ElnoviaContext.contentColor(selected: Boolean, interactionState: InteractionState) = theme[ThemeKeys.textPrimary]

  @Composable
  override fun ElnoviaContext.iconColor(selected: Boolean, interactionState: InteractionState) = theme[ThemeKeys.textPrimary]

  @Composable
  override fun ElnoviaContext.borderColor(selected: Boolean, interactionState: InteractionState) = theme[ThemeKeys.border]
}

/**
 * Button examples: presets and states, shy, tile and toggle buttons, split and menu buttons, and
 * switch-like controls.
 */
@Composable
private fun ElnoviaContext.Buttons() {
  panel("button and presets") {
    // One counter is shared by every button in this panel.
    val clicks = state { 0 }
    // The handler is typed explicitly with its `HandlerScope` receiver, so the same lambda can be
    // passed to each button.
    val onClick: elnovia.ui.events.HandlerScope.() -> Unit = { clicks.update { it + 1 } }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Button("Default", onClick)
      Button("Large", onClick, style = largeButtonStyle())
      Button("Icon", onClick, icon = ThemeKeys.sync)
      GhostButton(text = "Ghost", onClick = onClick)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Button("AI", onClick, style = aiButtonStyle())
      // The disabled and loading buttons receive the same handler, so whether the counter moves
      // for them is up to the buttons themselves.
      Button("Disabled", onClick, enabled = false)
      Button("Loading", onClick, isLoading = true)
    }
    note("Clicks (mouse, Enter, Space): ${read(clicks)}")
  }
  panel("shy, tile (enabled, disabled) and toggle buttons") {
    val clicks = state { 0 }
    val on = state { false }
    // The toggle's off colours are the ghost style's colours. The on colours copy them with the
    // selected list background for both default and hovered, so hovering does not change an on
    // toggle.
    val off = ghostButtonStyle().colors
    val selected = off.copy(backgroundDefault = theme[ThemeKeys.listItemBackgroundSelected], backgroundHovered = theme[ThemeKeys.listItemBackgroundSelected])
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      // The shy button's colours are derived for the primary background, with the outer `Buttons`
      // context passed explicitly.
      ShyButton("Shy", ShyButtonColors.default(this@Buttons, theme[ThemeKeys.backgroundPrimary])) { clicks.update { it + 1 } }
      TileButton(onClick = { clicks.update { it + 1 } }) { Icon(ThemeKeys.sync) }
      TileButton(onClick = { clicks.update { it + 1 } }, enabled = false) { Icon(ThemeKeys.sync) }
      // Clicking flips `on`; the label reads the same cell and takes its colour from the
      // decoration `c` the button supplies.
      ToggleButton(read(on), { on.update { !it } }, ToggleButtonStyle(buttonDecorations, off, selected)) { c ->
        UiText(if (read(on)) "Toggle: on" else "Toggle: off", c.foreground)
      }
    }
    note("Clicks: ${read(clicks)}")
  }
  panel("split and menu buttons") {
    val status = state { "" }
    // One popup builder serves both buttons, so their menu entries and status updates are
    // identical.
    val popup: @Composable ElnoviaContext.() -> Unit = {
      Menu(buildMenu(MenuItem.Action("Run tests", onClick = { status.set("Run tests") }), MenuItem.Action("Debug", onClick = { status.set("Debug") })))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // The split button's main part reports "Run"; its popup part shows the shared menu.
      SplitButton("Run", { status.set("Run") }, popup)
      MenuButton("Options", popup)
    }
    note("Ran: ${read(status)}")
  }
  panel("switch, segmented button, checkbox") {
    // The switch and the checkbox menu item read and write the same `checked` cell, so toggling
    // either updates the other.
    val checked = state { true }
    // The segment state holds an index into the labels, starting at 0, "Left".
    val segment = state { 0 }
    Switch(
      read(checked), { checked.set(it) },
      DefaultSwitchColors(
        theme[ThemeKeys.linkTextDefault], theme[ThemeKeys.progressSpinner].copy(alpha = 0.8f), theme[ThemeKeys.border],
        theme[ThemeKeys.TextSecondary], theme[ThemeKeys.backgroundPrimary], theme[ThemeKeys.backgroundPrimary], theme[ThemeKeys.textPrimary],
      ),
      text = "Switch",
    )
    // The segment colours go through the animated wrapper with a 150 ms tween between states.
    SegmentedButton(listOf("Left", "Middle", "Right"), read(segment), { segment.set(it) }, DefaultAnimatedSegmentedButtonColors(SegmentColors, tween(150)))
    // The checkbox appears as a menu item inside a 200 dp menu, reading and writing `checked`.
    withModifier(Modifier.width(200.dp)) { Menu(buildMenu(MenuItem.CheckboxAction("Checkbox", { checked.value }, { checked.set(it) }))) }
  }
}

/**
 * A filler for split-view parts and progress boxes: it fills its slot, tints it with the hovered
 * list background and centres the text.
 */
@Composable
private fun ElnoviaContext.pane(text: String) {
  Box(Modifier.fillMaxSize().background(theme[ThemeKeys.listItemBackgroundHovered]), Alignment.Center) { UiText(text) }
}

/**
 * Layout examples: split views, a scroll container with a programmatic target, resizable boxes and
 * a draggable area.
 */
@Composable
private fun ElnoviaContext.Layouts() {
  panel("split view") {
    // Horizontal split at a fixed 60 dp height; the first pane's label says it is sized by ratio.
    splitView(SplitDirection.HORIZONTAL, modifier = Modifier.fillMaxWidth().height(60.dp)) {
      first { pane("ratio") }
      second { pane("drag the splitter") }
    }
    // Vertical split whose stretch policy is given 24 dp; the pane labels say the first keeps its
    // height and the second takes the rest.
    partPreserveSplitView(
      SplitDirection.VERTICAL, StretchPolicy.PartPreserve(24.dp), defaultSplitViewOptions(), modifier = Modifier.fillMaxWidth().height(80.dp)
    ) {
      first { pane("keeps its height") }
      second { pane("takes the rest") }
    }
  }
  panel("scroll container") {
    // A one-slot array, remembered, holds the scroll target. It is filled when row 25 composes,
    // and the button reads it later from its handler.
    val target = remember { arrayOfNulls<ScrollTarget>(1) }
    // Density is captured during composition because the click handler runs outside it and cannot
    // read a composition local.
    val density = LocalDensity.current
    // The fade overlay uses the primary background so the scrolled edges blend into the panel.
    scroll(modifier = Modifier.fillMaxWidth().height(90.dp), fadeOptions = FadeOptions(theme[ThemeKeys.backgroundPrimary], 16.dp)) {
      Column {
        for (i in 1..30) {
          // Only row 25 is wrapped in `ScrollTarget`, and its block stores the receiver into the
          // slot before drawing the text.
          if (i == 25) ScrollTarget { target[0] = this; UiText("Row 25: the scroll target") } else UiText("Row $i")
        }
      }
    }
    // If row 25 has not composed yet, the slot is null and the click does nothing.
    Button("scrollTo row 25", onClick = {
      target[0]?.let {
        // A 10 by 10 dp rectangle at the target's origin is brought into view with the smallest
        // scroll on both axes, stamped with the current `nanoTime`.
        scrollTo(it, density, DpRect(0.dp, 0.dp, 10.dp, 10.dp), EditorScrollKind.Smallest, EditorScrollKind.Smallest, false, System.nanoTime(), null, null) {}
      }
    })
  }
  // Two resizable boxes: one draggable at its right and bottom edges, one at its left and right
  // edges growing horizontally.
  panel("resizable box") {
    Box(Modifier.fillMaxWidth().height(70.dp).border(1.dp, theme[ThemeKeys.border])) {
      resizable(EnumSet(listOf(Edge.Right, Edge.Bottom))) {
        Box(Modifier.background(theme[ThemeKeys.listItemBackgroundSelected]).padding(6.dp)) { UiText("Drag right/bottom border or corner") }
      }
    }
    Box(Modifier.fillMaxWidth().height(40.dp).border(1.dp, theme[ThemeKeys.border]), Alignment.Center) {
      // The box is centred in its parent, and the horizontal grow axis together with both side
      // edges lets it widen on both sides.
      resizable(EnumSet(listOf(Edge.Left, Edge.Right)), growAxis = EnumSet(listOf(GrowAxis.HORIZONTAL))) {
        Box(Modifier.background(theme[ThemeKeys.listItemBackgroundSelected]).padding(6.dp)) { UiText("Grows on both sides") }
      }
    }
  }
  panel("draggable area") {
    val status = state { "Drag inside the box" }
    // `propagateMinConstraints` passes the box's full-width, 50 dp minimum down to the draggable
    // area, so it covers the whole tinted box.
    Box(Modifier.fillMaxWidth().height(50.dp).background(theme[ThemeKeys.listItemBackgroundHovered]), propagateMinConstraints = true) {
      // The callbacks set "drag started" at the start, append ", ended" to the last status at the
      // end, and show the source-relative pointer position while moving.
      draggableArea(
        PointerIcon.Hand, { status.set("drag started") }, { status.update { "$it, ended" } },
        { _, position -> status.set("at ${position.sourceRelative}") },
      )
    }
    note(read(status))
  }
}

/** [content] until a Cancel reaches it, as the close button of a banner performs. */
@Composable
private fun ElnoviaContext.closable(content: @Composable ElnoviaContext.() -> Unit) {
  // Each `closable` owns its own `shown` flag, and the code only ever sets it to false, so a
  // closed banner stays closed while the panel is composed.
  val shown = state { true }
  // The Cancel action is remembered so it is built once per closable; its callback hides the
  // content and calls `stop()`.
  val cancel = remember {
    buildAction(ActionId("gallery.close"), "Close") {
      shortcut(CommonTrigger.Cancel)
      callback { shown.set(false); stop() }
    }
  }
  // A transparent focus node per closable keeps each Cancel action on its own content, so closing
  // one banner leaves the others shown.
  if (read(shown)) withFocusNode(emitFocus { FocusNode.Transparent(it, "closable") }) { withModifier(Modifier.contextActions(cancel), content) }
}

/** Makes a 48×48 animated GIF: a dot circling in a square, looping forever. */
private fun animatedGif(): ByteArray {
  // The GIF is written into memory and returned as bytes for `WebImage`.
  val out = ByteArrayOutputStream()
  // The first GIF writer that ImageIO offers is used.
  val writer = ImageIO.getImageWritersByFormatName("gif").next()
  // `use` closes the image stream after the sequence is ended. `prepareWriteSequence` must come
  // before any `writeToSequence`, and `endWriteSequence` after the last frame.
  ImageIO.createImageOutputStream(out).use { stream ->
    writer.output = stream
    writer.prepareWriteSequence(null)
    // Eight frames, each a quarter of π apart, make one full turn of the dot.
    for (frame in 0 until 8) {
      val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
      with(image.createGraphics()) {
        color = java.awt.Color(0x3574F0); fillRect(0, 0, 48, 48)
        val angle = frame * Math.PI / 4
        // The dot's top-left corner is 18 plus 14 times the cosine and sine, and it is 12 wide, so
        // its centre circles (24, 24) at radius 14. At frame 0 the dot spans x from 32 to 44,
        // which stays inside the 48-pixel square.
        color = java.awt.Color.WHITE; fillOval(18 + (14 * Math.cos(angle)).toInt(), 18 + (14 * Math.sin(angle)).toInt(), 12, 12)
        dispose()
      }
      // Each frame starts from the writer's default metadata for its image type and is edited as
      // the native tree before being set back.
      val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null)
      val format = metadata.nativeMetadataFormatName
      val root = metadata.getAsTree(format) as IIOMetadataNode
      // Every frame gets its own graphic control extension with its delay and disposal settings.
      root.appendChild(IIOMetadataNode("GraphicControlExtension").apply {
        setAttribute("disposalMethod", "none"); setAttribute("userInputFlag", "FALSE")
        setAttribute("transparentColorFlag", "FALSE"); setAttribute("delayTime", "10"); setAttribute("transparentColorIndex", "0")
      })
      // The application extension, which the doc comment ties to looping, is added only to the
      // first frame.
      if (frame == 0) root.appendChild(IIOMetadataNode("ApplicationExtensions").apply {
        appendChild(IIOMetadataNode("ApplicationExtension").apply {
          setAttribute("applicationID", "NETSCAPE"); setAttribute("authenticationCode", "2.0"); userObject = byteArrayOf(1, 0, 0)
        })
      })
      metadata.setFromTree(format, root)
      writer.writeToSequence(IIOImage(image, null, metadata), null)
    }
    writer.endWriteSequence()
  }
  return out.toByteArray()
}

/**
 * Feedback examples: banners, progress bars, spinners, progress boxes, separators and cells,
 * annotated text and an animated image.
 */
@Composable
private fun ElnoviaContext.Feedback() {
  panel("banner") {
    // One closable banner per `BannerStyle` entry, each labelled with the lower-cased style name.
    for (style in BannerStyle.entries) closable {
      Banner("${style.name.lowercase()} banner", style, icon = ThemeKeys.sync, actions = { Button("Action", onClick = {}) }, showCloseButton = true)
    }
  }
  panel("inline banner") {
    closable { InlineBanner("Inline banner with an action", icon = ThemeKeys.sync, actions = { Button("Action", onClick = {}) }, showCloseButton = true) }
  }
  panel("progress bars") {
    val percent = state { 0f }
    // The effect is keyed on `Unit`, so it starts once and is cancelled when the panel leaves
    // composition. Every 100 ms it adds 2 modulo 102: values run 0, 2, …, 100, and the next step
    // gives 102 % 102 = 0, so the bar reaches 100 before restarting.
    LaunchedEffect(Unit) { while (true) { delay(100); percent.update { (it + 2f) % 102f } } }
    ProgressBarDeterminate(Modifier.fillMaxWidth(), read(percent))
    ProgressBarIndeterminate(Modifier.fillMaxWidth())
  }
  panel("spinner and inline progress") {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      ProgressSpinner()
      ProgressInline(Modifier.width(160.dp))
    }
  }
  panel("progress boxes and indicators") {
    // A single indicator drives the first progress box; the effect below runs against it.
    val indicator = elnoviaProgressIndicator(true)
    LaunchedEffect(indicator) {
      while (true) {
        // Each run sets 0, 5, …, 100, which is 21 steps at 100 ms, about 2.1 s. A 1 s pause
        // follows before the next run.
        withProgress(indicator) { for (i in 0..100 step 5) { indicator.setCompletedPercent(i.toFloat()); delay(100) } }
        delay(1000)
      }
    }
    ProgressIndicatorBox(indicator, Modifier.fillMaxWidth()) { pane("determinate, while running") }
    val compound = compoundProgressIndicator()
    LaunchedEffect(compound) {
      // Child "a" is set to indeterminate before the loop, so the compound box shows progress
      // without a percentage for 3 s, then pauses 1 s.
      compound.child("a").setDeterminate(false)
      while (true) { withProgress(compound.child("a")) { delay(3000) }; delay(1000) }
    }
    ProgressIndicatorBox(compound, Modifier.fillMaxWidth().height(30.dp)) { pane("compound of one child") }
    // The inline box supplies its own indicator to the content, and the effect keyed on it runs 3
    // s on and 1 s off.
    InlineProgressIndicatorBox(Modifier.fillMaxWidth()) { inline ->
      LaunchedEffect(inline) { while (true) { withProgress(inline) { delay(3000) }; delay(1000) } }
      note("Inline box: shimmer while running")
    }
  }
  panel("separators, item cells, annotated strings, popup styling") {
    // `IntrinsicSize.Min` gives the row the height of its text, so the vertical separator's
    // `fillMaxHeight` matches the labels.
    Row(Modifier.height(IntrinsicSize.Min)) {
      UiText("Left")
      VerticalSeparator(Modifier.padding(horizontal = 8.dp).fillMaxHeight())
      UiText("Right")
    }
    HorizontalSeparator(Modifier.fillMaxWidth())
    HorizontalPopupSeparator(Modifier.fillMaxWidth())
    // Three item-cell states are built from `ListItemOpts` flags passed as they stand, and each
    // row is drawn with the colours `itemCellColors` derives from them.
    for ((name, opts) in listOf(
      "Default" to ListItemOpts(false, false, false, false),
      "Hovered" to ListItemOpts(false, true, false, false),
      "Selected" to ListItemOpts(true, false, true, true),
    )) {
      val colors = itemCellColors(opts)
      // Each text begins with its state name, and the range 0 to `name.length` covers exactly that
      // word, such as 0 to 7 for "Hovered".
      Box(Modifier.fillMaxWidth().background(colors.fill).padding(4.dp)) { cellTextWithHighlighter("$name cell, match highlighted", 0, name.length, colors) }
    }
    // The builder mixes plain text, an accented run, a regular link and an AI-styled link in one
    // string.
    UiText(buildThemedAnnotatedString {
      text("Plain, ")
      text("accented", color = theme[ThemeKeys.linkTextDefault])
      text(" and ")
      link("a link", linkAnnotation = LinkAnnotation.Url("https://example.org"))
      text(", ")
      aiLink("an AI link", linkAnnotation = LinkAnnotation.Url("https://example.org"))
    })
    Box(DefaultPopupModifier.padding(8.dp)) { UiText("Popup-styled box") }
  }
  panel("animated image") {
    // The GIF is remembered, so it is encoded once and not on every recomposition.
    WebImage(Modifier.size(48.dp), remember { animatedGif() })
  }
}
