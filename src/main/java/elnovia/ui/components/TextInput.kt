/*
 * Builds themed text input fields on top of a simple editor model. Style and colour factories turn
 * theme keys into TextInputStyle variants, and createTextInputData builds the editor state that
 * the textInputModel overloads wrap in a TextInputModel. The TextInput overloads pass their
 * arguments down to the EditorModel-based overload: the convenience ones build a model or a
 * placeholder, and the model-based one reads the state and assembles EditorData. The
 * EditorModel-based overload wires focus, hover and a context-menu action, then hands rendering to
 * TextInputDecorationBox. getStateColors and prepareEditorTheme choose the colours for the current
 * enabled, focused or hovered state and patch the theme the editor sees.
 */
package elnovia.ui.components

import andel.editor.MultiCaret
import andel.editor.PasswordComponent
import andel.editor.SimpleDocumentPasswordKey
import andel.editor.SimpleEditorState
import andel.editor.simpleEditor
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.Inlay
import andel.lines.SoftWrapBuilder
import andel.text.Text
import andel.text.charSequence

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.unit.dp

import fleet.compose.foundation.contextActions
import fleet.compose.foundation.FocusBinding
import fleet.compose.foundation.focusBinding
import fleet.compose.foundation.input.InputEvent
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.actionContextCollector
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildMenu
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import fleet.util.openmap.BoundedOpenMap

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.Action
import elnovia.model.ActionOwnerId
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.editorScheme
import elnovia.model.Propagate
import elnovia.model.Theme
import elnovia.model.ThemeKey
import elnovia.model.buildAction
import elnovia.model.performAction
import elnovia.model.components.TextInputData
import elnovia.readNonReactive
import elnovia.state
import elnovia.ui.components.editor.CaretStyle
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.EditorPopup
import elnovia.ui.components.editor.IEditorViewport
import elnovia.ui.components.editor.MonospacedFontMetrics
import elnovia.ui.components.editor.editor
import elnovia.ui.core.FocusNode
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.boundary
import elnovia.ui.events.HandlerScope
import elnovia.ui.loop.windowManager
import elnovia.ui.withModifier

import org.jetbrains.annotations.Nls

/**
 * Owner id attached to the context-menu popup built in rememberEditorDataWithContextMenuAndAction.
 */
val TEXT_INPUT_ACTION_OWNER_ID = ActionOwnerId("text-input")

/**
 * oneLine only chooses between the Default and DefaultMultiline text styles; shape, padding,
 * minimum sizes and theme colours are the same either way.
 */
@Composable
fun ElnoviaContext.defaultTextInputStyle(
  oneLine: Boolean = true
): TextInputStyle {
  return TextInputStyle(
    colors = defaultTextInputColors(),
    shape = RoundedCornerShape(4.dp),
    padding = PaddingValues(6.dp, 4.dp),
    minWidth = 60.dp,
    minHeight = 24.dp,
    textStyle = if (oneLine) TextInputTextStyle.Default else TextInputTextStyle.DefaultMultiline
  )
}

/**
 * defaultTextInputStyle is called with its default oneLine = true, so the error style always uses
 * the single-line text style, whatever the input's mode.
 */
@Composable
fun ElnoviaContext.errorTextInputStyle(): TextInputStyle {
  return defaultTextInputStyle()
    .copy(
      colors = errorTextInputColors(),
    )
}

/**
 * Grows the vertical padding from 4 to 6 dp and the minimum size from 60x24 to 68x28 dp; the
 * colours stay the default ones.
 */
@Composable
fun ElnoviaContext.largeTextInputStyle(): TextInputStyle {
  return defaultTextInputStyle()
    .copy(
      padding = PaddingValues(6.dp, 6.dp),
      minWidth = 68.dp,
      minHeight = 28.dp
    )
}

@Composable
fun ElnoviaContext.largeErrorTextInputStyle(): TextInputStyle {
  return largeTextInputStyle()
    .copy(
      colors = errorTextInputColors(),
    )
}

/**
 * Meant to sit flush inside another control: square corners, 2 dp padding on every side, a lower
 * 18 dp minimum height, and hasError forced to false.
 */
@Composable
fun ElnoviaContext.innerTextInputStyle(): TextInputStyle {
  return defaultTextInputStyle()
    .copy(
      shape = RectangleShape,
      padding = PaddingValues(2.dp, 2.dp),
      hasError = false,
      minHeight = 18.dp,
    )
}

@Composable
fun ElnoviaContext.TreeCellInnerTextInputStyle(): TextInputStyle {
  // The first positional argument of colors.copy replaces the default-state colours. Only default,
  // disabled and focused get a transparent border and background; hovered keeps the theme's hover
  // colours.
  return defaultTextInputStyle().let {
    it.copy(
      colors = it.colors.copy(
        it.colors.default.copy(
          border = Color.Transparent,
          background = Color.Transparent,
        ),
        disabled = it.colors.disabled.copy(
          border = Color.Transparent,
          background = Color.Transparent,
        ),
        focused = it.colors.focused.copy(
          border = Color.Transparent,
          background = Color.Transparent,
        )
      ),
      padding = PaddingValues(2.dp, 2.dp),
      hasError = false,
      minHeight = 18.dp,
    )
  }
}

@Composable
fun ElnoviaContext.TreeCellInnerErrorTextInputStyle(): TextInputStyle {
  // Here it is the default style with error colours. The first copy sets error colours, but the
  // second copy replaces them with it's colours made transparent. The result shows error text and
  // hint colours with no border or background in the default, disabled and focused states, while
  // hovered keeps the error border and background.
  return defaultTextInputStyle().copy(colors = errorTextInputColors()).let {
    TreeCellInnerTextInputStyle()
      .copy(
        colors = errorTextInputColors(),
      )
      .copy(
        colors = it.colors.copy(
          it.colors.default.copy(
            border = Color.Transparent,
            background = Color.Transparent,
          ),
          disabled = it.colors.disabled.copy(
            border = Color.Transparent,
            background = Color.Transparent,
          ),
          focused = it.colors.focused.copy(
            border = Color.Transparent,
            background = Color.Transparent,
          )
        ),
        padding = PaddingValues(2.dp, 2.dp),
        hasError = false,
        minHeight = 18.dp,
      )
  }
}

/**
 * The inner layout of innerTextInputStyle with error colours swapped in; the shape, padding and
 * hasError = false carry over.
 */
@Composable
fun ElnoviaContext.innerErrorTextInputStyle(): TextInputStyle {
  return innerTextInputStyle()
    .copy(
      colors = errorTextInputColors(),
    )
}

/**
 * Keeps the default padding and sizes but drops rounded corners and, through
 * borderlessTextInputColors, every border colour.
 */
@Composable
fun ElnoviaContext.borderlessTextInputStyle(): TextInputStyle {
  return defaultTextInputStyle().copy(
    shape = RectangleShape,
    colors = borderlessTextInputColors(),
    hasError = false,
  )
}

@Composable
fun ElnoviaContext.defaultTextInputColors(): TextInputColors {
  return TextInputColors(
    default = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldBorderDefault],
      background = theme[ThemeKeys.InputFieldBackgroundDefault],
      text = theme[ThemeKeys.InputFieldTextDefault],
      hint = theme[ThemeKeys.inputFieldHintDefault],
    ),
    disabled = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldBorderDisabled],
      background = theme[ThemeKeys.InputFieldBackgroundDisabled],
      text = theme[ThemeKeys.InputFieldTextDisabled],
      hint = theme[ThemeKeys.inputFieldHintDisabled],
    ),
    focused = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldFocusBorderDefault],
      background = theme[ThemeKeys.InputFieldBackgroundDefault],
      text = theme[ThemeKeys.InputFieldTextDefault],
      hint = theme[ThemeKeys.inputFieldHintDefault],
    ),
    hovered = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldBorderHovered],
      background = theme[ThemeKeys.InputFieldBackgroundHovered],
      text = theme[ThemeKeys.InputFieldTextHovered],
      hint = theme[ThemeKeys.inputFieldHintHovered],
    ),
    caret = theme[ThemeKeys.InputFieldCaretDefault],
    selection = theme[ThemeKeys.InputFieldSelectionBackgroundDefault],
    focusRing = theme[ThemeKeys.InputFocusedFocusRing],
  )
}

/**
 * Borderless version of [defaultTextInputColors].
 */
@Composable
private fun ElnoviaContext.borderlessTextInputColors(): TextInputColors {
  // Only the border changes, in all four states; backgrounds, text, hint, caret, selection and
  // focus ring keep their default values.
  return defaultTextInputColors().run {
    copy(
      default = default.copy(border = Color.Transparent),
      focused = focused.copy(border = Color.Transparent),
      disabled = disabled.copy(border = Color.Transparent),
      hovered = hovered.copy(border = Color.Transparent),
    )
  }
}

@Composable
fun ElnoviaContext.borderlessTransparentTextInputStyle(): TextInputStyle {
  // Builds on the borderless style and also clears the background in all four states.
  // PaddingValues(end = 1.dp) leaves the other three sides at zero, so the text starts at the very
  // edge.
  return borderlessTextInputStyle().run {
    copy(
      padding = PaddingValues(end = 1.dp),
      colors = colors.copy(
        default = colors.default.copy(background = Color.Transparent),
        focused = colors.focused.copy(background = Color.Transparent),
        disabled = colors.disabled.copy(background = Color.Transparent),
        hovered = colors.hovered.copy(background = Color.Transparent),
      )
    )
  }
}

@Composable
fun ElnoviaContext.errorTextInputColors(): TextInputColors {
  return TextInputColors(
    default = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldBorderError],
      background = theme[ThemeKeys.InputFieldBackgroundError],
      text = theme[ThemeKeys.InputFieldTextError],
      hint = theme[ThemeKeys.inputFieldHintError],
    ),
    disabled = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldBorderDisabled],
      background = theme[ThemeKeys.InputFieldBackgroundDisabled],
      text = theme[ThemeKeys.InputFieldTextDisabled],
      hint = theme[ThemeKeys.inputFieldHintDisabled],
    ),
    focused = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldFocusBorderError],
      background = theme[ThemeKeys.InputFieldBackgroundError],
      text = theme[ThemeKeys.InputFieldTextError],
      hint = theme[ThemeKeys.inputFieldHintError],
    ),
    hovered = TextInputStateColors(
      border = theme[ThemeKeys.InputFieldBorderError],
      background = theme[ThemeKeys.InputFieldBackgroundError],
      text = theme[ThemeKeys.InputFieldTextError],
      hint = theme[ThemeKeys.inputFieldHintError],
    ),
    caret = theme[ThemeKeys.InputFieldCaretError],
    selection = theme[ThemeKeys.InputFieldSelectionBackgroundError],
    focusRing = theme[ThemeKeys.InputErrorFocusedFocusRing],
  )
}

fun TextInputTextStyle.toTextStyleKey(): ThemeKey<TextSpec> {
  // The when has no else branch, so every new TextInputTextStyle case needs a branch here before
  // this compiles.
  return when (this) {
    TextInputTextStyle.Default -> TextStyleKeys.default
    TextInputTextStyle.DefaultMultiline -> TextStyleKeys.defaultMultiline
    TextInputTextStyle.Code -> TextStyleKeys.code
  }
}

/**
 * When no state is passed, a fresh cell holds createTextInputData() with its defaults: empty
 * content, one-line mode, no soft wrap and no password. The callbacks and interceptor are stored
 * unchanged on the model.
 */
@Composable
fun ElnoviaContext.textInputModel(
  state: StateCell<TextInputData> = this.state { createTextInputData() },
  inputInterceptor: ((HandlerScope, InputEvent, EditorModel, IEditorViewport?, MonospacedFontMetrics) -> Propagate)? = null,
  onInput: ((HandlerScope, String) -> Unit)? = null,
  onCancel: ((HandlerScope, String) -> Unit)? = null,
  onCaretMoveOrInput: ((HandlerScope, String, Long) -> Unit)? = null,
  onConfirm: ((HandlerScope, String) -> Unit)? = null
): TextInputModel {
  return TextInputModel(
    state = state,
    onInput = onInput,
    onCancel = onCancel,
    onCaretMoveOrInput = onCaretMoveOrInput,
    onConfirm = onConfirm,
    inputInterceptor = inputInterceptor,
  )
}

/**
 * Builds the state from simple flags. Its soft-wrap builder starts with infinite width, the
 * default text spec, and the font, rasterisation and density settings read from composition
 * locals. This overload offers no onCaretMoveOrInput, so models built here carry none.
 */
@Composable
fun ElnoviaContext.textInputModel(
  initialContent: String = "",
  selectAll: Boolean = false,
  softWrapEnabled: Boolean = false,
  password: Boolean = false,
  textInputMode: TextInputMode = TextInputMode.OneLine,
  enabled: Boolean = true,
  inputInterceptor: ((HandlerScope, InputEvent, EditorModel, IEditorViewport?, MonospacedFontMetrics) -> Propagate)? = null,
  onInput: ((HandlerScope, String) -> Unit)? = null,
  onCancel: ((HandlerScope, String) -> Unit)? = null,
  onConfirm: ((HandlerScope, String) -> Unit)? = null

): TextInputModel {
  val theme = this.theme
  windowManager
  val fontRasterizationSettings = LocalFontRasterizationSettings.current
  val density = LocalDensity.current
  return TextInputModel(
    state = state {
      createTextInputData(
        content = initialContent,
        selectAll = selectAll,
        softWrapEnabled = softWrapEnabled,
        softWrapBuilder = ParagraphSoftWrapBuilder(
          width = Float.POSITIVE_INFINITY,
          textSpec = theme.textSpec(TextStyleKeys.default),
          fontFamilyResolver = LocalFontFamilyResolver.current,
          fontResources = LocalFontResources.current,
          fontRasterSettings = fontRasterizationSettings,
          density = density,
        ),
        textInputMode = textInputMode,
        password = password,
        enabled = enabled,
      )
    },
    onInput = onInput,
    onCancel = onCancel,
    onConfirm = onConfirm,
    inputInterceptor = inputInterceptor
  )
}

/**
 * Convenience entry that creates its own one-line model from initialContent and forwards the rest.
 * grayCompletion defaults to a function returning an empty string, not null.
 */
@Composable
fun ElnoviaContext.TextInput(
  initialContent: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  @Nls(capitalization = Nls.Capitalization.Sentence) placeholderText: String? = null,
  prefixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  suffixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  style: TextInputStyle = defaultTextInputStyle(),
  grayCompletion: (String) -> String = { "" },
  onInput: ((HandlerScope, String) -> Unit)? = null,
  onCancel: ((HandlerScope, String) -> Unit)? = null,
  onConfirm: ((HandlerScope, String) -> Unit)? = null
  ) {
  TextInput(
    model = textInputModel(
      initialContent = initialContent,
      onInput = onInput,
      onCancel = onCancel,
      onConfirm = onConfirm
    ),
    modifier = modifier,
    enabled = enabled,
    placeholderText = placeholderText,
    prefixBuilder = prefixBuilder,
    suffixBuilder = suffixBuilder,
    grayCompletion = grayCompletion,
    style = style
  )
}

/**
 * Places a vertically centred icon before the text. With no palette given, the icon's "icon"
 * colour is the theme's secondary text colour. The placeholder, when given, is drawn in the same
 * text style as the input.
 */
@Composable
fun ElnoviaContext.TextInput(
  model: TextInputModel,
  prefixIconKey: ThemeKey<String>,
  modifier: Modifier = Modifier,
  @Nls(capitalization = Nls.Capitalization.Sentence) placeholderText: String? = null,
  prefixIconPalette: Map<String, Color>? = null,
  suffixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  popups: List<EditorPopup> = emptyList(),
  inlayRenderer: @Composable ElnoviaContext.(Inlay) -> Unit = {},
  grayCompletion: (String) -> String = { "" },
  style: TextInputStyle = defaultTextInputStyle(model.state.readNonReactive().editor.oneLine),
  enabled: Boolean = true
) {
  TextInput(
    model = model,
    modifier = modifier,
    enabled = enabled,
    placeholderBuilder = placeholderText?.let {
      simplePlaceholderBuilder(
        text = it,
        textStyleKey = style.textStyle.toTextStyleKey()
      )
    },
    prefixBuilder = {
      Icon(
        icon = prefixIconKey,
        palette = prefixIconPalette ?: mapOf(
          "icon" to theme[ThemeKeys.TextSecondary]
        )
      )
    },
    suffixBuilder = suffixBuilder,
    prefixAlignment = Alignment.CenterVertically,
    suffixAlignment = Alignment.CenterVertically,
    popups = popups,
    inlayRenderer = inlayRenderer,
    grayCompletion = grayCompletion,
    style = style,
  )
}

/**
 * Same as the model overload below but never shows a placeholder, because placeholderBuilder is
 * always null.
 */
@Composable
fun ElnoviaContext.TextInput(
  model: TextInputModel,

  modifier: Modifier = Modifier,

  enabled: Boolean = true,
  prefixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  suffixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  prefixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  suffixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  popups: List<EditorPopup> = emptyList(),
  inlayRenderer: @Composable ElnoviaContext.(Inlay) -> Unit = {},
  grayCompletion: (String) -> String = { "" },

  style: TextInputStyle = defaultTextInputStyle(model.state.readNonReactive().editor.oneLine),
) {
  TextInput(
    model = model,
    modifier = modifier,
    enabled = enabled,
    placeholderBuilder = null,
    prefixBuilder = prefixBuilder,
    suffixBuilder = suffixBuilder,
    prefixAlignment = prefixAlignment,
    suffixAlignment = suffixAlignment,
    popups = popups,
    inlayRenderer = inlayRenderer,
    grayCompletion = grayCompletion,
    style = style,
  )
}

/**
 * Turns placeholderText into a placeholder builder that matches style.textStyle; a null text gives
 * no placeholder. Everything else, including decorationBox and editorModelBuilder, goes through
 * unchanged.
 */
@Composable
fun ElnoviaContext.TextInput(
  model: TextInputModel,

  modifier: Modifier = Modifier,

  enabled: Boolean = true,
  @Nls(capitalization = Nls.Capitalization.Sentence) placeholderText: String? = null,
  prefixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  suffixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  prefixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  suffixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  popups: List<EditorPopup> = emptyList(),
  inlayRenderer: @Composable ElnoviaContext.(Inlay) -> Unit = {},
  grayCompletion: ((String) -> String)? = null,
  style: TextInputStyle = defaultTextInputStyle(model.state.readNonReactive().editor.oneLine),
  decorationBox: @Composable FocusTargetScope.(@Composable FocusTargetScope.() -> Unit) -> Unit = { it(this) },
  editorModelBuilder: (StateCell<SimpleEditorState>) -> EditorModel = { EditorModel(it) }

) {
  TextInput(
    model = model,
    modifier = modifier,
    enabled = enabled,
    placeholderBuilder = placeholderText?.let {
      simplePlaceholderBuilder(
        text = it,
        textStyleKey = style.textStyle.toTextStyleKey()
      )
    },
    prefixBuilder = prefixBuilder,
    suffixBuilder = suffixBuilder,
    prefixAlignment = prefixAlignment,
    suffixAlignment = suffixAlignment,
    popups = popups,
    inlayRenderer = inlayRenderer,
    grayCompletion = grayCompletion,
    style = style,
    decorationBox = decorationBox,
    editorModelBuilder = editorModelBuilder,
  )
}

/**
 * The default style reads the state through readNonReactive, while the body reads it with read
 * inside boundary. Soft wrap and the min/max line counts shown come from the body's read.
 */
@Composable
fun ElnoviaContext.TextInput(
  model: TextInputModel,

  modifier: Modifier = Modifier,

  enabled: Boolean = true,
  placeholderBuilder: (@Composable ElnoviaContext.(colors: TextInputStateColors) -> Unit)? = null,
  prefixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  suffixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  prefixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  suffixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  popups: List<EditorPopup> = emptyList(),
  inlayRenderer: @Composable ElnoviaContext.(Inlay) -> Unit = {},
  grayCompletion: ((String) -> String)? = null,
  style: TextInputStyle = defaultTextInputStyle(model.state.readNonReactive().editor.oneLine),
  decorationBox: @Composable FocusTargetScope.(@Composable FocusTargetScope.() -> Unit) -> Unit = { it(this) },
  editorModelBuilder: (StateCell<SimpleEditorState>) -> EditorModel = { EditorModel(it) }

) {
  withModifier(modifier) {
    boundary {
      val textInputData = read(model.state)
      TextInput(
        editorModel = editorModelBuilder(model.editorCell),
        editorData = EditorData(
          popups = popups,
          inlayRenderer = inlayRenderer,
          grayCompletion = grayCompletion,
          inputInterceptor = model.inputInterceptor,
          softWrapEnabled = textInputData.editor.softWrap,
        ),
        enabled = enabled,
        minHeightLines = textInputData.minLines,
        maxHeightLines = textInputData.maxLines,
        placeholderBuilder = placeholderBuilder,
        prefixBuilder = prefixBuilder,
        suffixBuilder = suffixBuilder,
        prefixAlignment = prefixAlignment,
        suffixAlignment = suffixAlignment,
        style = style,
        decorationBox = decorationBox,
        onInput = model.onInput,
        onCancel = model.onCancel,
        onCaretOrInputMove = model.onCaretMoveOrInput,
        onConfirm = model.onConfirm,
      )
    }
  }
}

/**
 * Lowest-level overload: it works directly on an EditorModel and EditorData, and the model-based
 * overload above forwards to it.
 */
@Composable
fun ElnoviaContext.TextInput(
  editorModel: EditorModel,
  editorData: EditorData,

  enabled: Boolean = true,
  modifier: Modifier = Modifier,
  minHeightLines: Int = 1,
  maxHeightLines: Int = 1,
  placeholderBuilder: (@Composable ElnoviaContext.(colors: TextInputStateColors) -> Unit)? = null,
  prefixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  suffixBuilder: (@Composable ElnoviaContext.() -> Unit)? = null,
  prefixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  suffixAlignment: Alignment.Vertical = Alignment.CenterVertically,
  style: TextInputStyle = defaultTextInputStyle(editorModel.editor.oneLine),
  decorationBox: @Composable FocusTargetScope.(@Composable FocusTargetScope.() -> Unit) -> Unit = { it(this) },
  onInput: ((HandlerScope, String) -> Unit)? = null,
  onCancel: ((HandlerScope, String) -> Unit)? = null,
  onCaretOrInputMove: ((HandlerScope, String, Long) -> Unit)? = null,
  onConfirm: ((HandlerScope, String) -> Unit)? = null
) {
  // The input counts as enabled only when the editor is writable and the caller allows it.
  // rememberUpdatedState keeps one State object whose value is refreshed on each recomposition,
  // and that object is what the decoration box receives.
  val currentEnabled = rememberUpdatedState(editorModel.editor.writable && enabled)
  val hoverInteractionSource = remember { MutableInteractionSource() }
  // Hover state comes from the interaction source, which only gets events once hoverable is
  // attached in the enabled branch below.
  val hovered = hoverInteractionSource.noriaCollectIsHoveredAsState(this)
  val focusState = remember { mutableStateOf<FocusState?>(null) }
  val focusRequester = remember { FocusRequester() }
  // Created unbound here and attached to the modifier only while the input is enabled.
  val focusBinding = remember { FocusBinding.unbound(null) }
  val actionContextCollector = remember { ActionContextCollector() }
  // first is the EditorData, carrying the context-menu popup while the menu is open; second is the
  // action that opens the menu, attached below with contextActions.
  val contextMenu = rememberEditorDataWithContextMenuAndAction(editorModel, editorData)
  withModifier(
    modifier.focusRequester(focusRequester).let {
      // A disabled input must not take focus or react to hover
      (if (currentEnabled.value) {
        // Every focus change is copied into focusState, which the FocusTargetScope check and the
        // theme colours both read.
        it.onFocusChanged { state -> focusState.value = state }
          .hoverable(hoverInteractionSource)
          .focusProperties { canFocus = true }
          .focusBinding(focusBinding)
      }
      else {
        // The action collector and context actions are attached after this branch, so even a
        // disabled input carries the context-menu action.
        it.nonFocusable()
      }).actionContextCollector(actionContextCollector).contextActions(contextMenu.second)
    }
  ) {
    // The focus check is a lambda over focusState, so callers always get the latest focus value
    // rather than one captured when the scope was built.
    FocusTargetScope(focusRequester, { focusState.value?.isFocused == true }) {
      // TextInputDecorationBox returns a composable, which is invoked with this scope.
      // decorationBox decides where that inner content is placed; its default simply calls it.
      decorationBox(this) { TextInputDecorationBox(style, contextMenu.first, onCancel, onConfirm, focusRequester,
        minHeightLines, maxHeightLines, editorModel, prefixBuilder, suffixBuilder, prefixAlignment, placeholderBuilder,
        suffixAlignment, onInput, actionContextCollector, onCaretOrInputMove, currentEnabled, hovered, focusState)(this) }
    }
  }
}

/**
 * With soft wrap on, text wraps to the width and only vertical scrolling is needed; otherwise both
 * directions scroll. The horizontal scroll bar is never drawn.
 */
@Composable
internal fun FocusTargetScope.InnerTextInputContent(
  editorModel: EditorModel,
  editorData: EditorData,
  innerPadding: PaddingValues,
  placeholderBuilder: (@Composable ElnoviaContext.() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  scroll(
    direction = if (editorData.softWrapEnabled) ScrollDirection.VERTICAL else ScrollDirection.BOTH,
    horizontalScrollBarVisibility = ScrollBarVisibility.NEVER_VISIBLE,
    modifier = modifier
  ) {
    // Padding sits inside the scroll area, so it scrolls together with the text, and the
    // placeholder gets the same inset as the editor.
    withModifier(Modifier.padding(innerPadding)) {
      editor(model = editorModel, data = editorData)
      // The placeholder is only shown while the input is empty
      if (placeholderBuilder != null && editorModel.content.isEmpty()) {
        placeholderBuilder()
      }
    }
  }
}

/**
 * Test data keys for the focus node, editor model, editor data, focus requester and focus flag of
 * a text input.
 */
val TEXT_INPUT_FOCUS_REF_TEST_KEY = TestDataKey<FocusNode>("text.input.focus.ref")
val TEXT_INPUT_EDITOR_MODEL = TestDataKey<EditorModel>("text.input.editor.model")
val TEXT_INPUT_EDITOR_DATA = TestDataKey<EditorData>("text.input.editor.data")
val TEXT_INPUT_FOCUS_REQUESTER = TestDataKey<FocusRequester>("text.input.focus.requester")
val TEXT_INPUT_FOCUS_STATE = TestDataKey<Boolean>("text.input.focus.state")

@Composable
private fun ElnoviaContext.rememberEditorDataWithContextMenuAndAction(editorModel: EditorModel, editorData: EditorData): Pair<EditorData, Action> {
  // null means the menu is closed. A non-null value holds the caret offset and the optional origin
  // point captured when the menu was opened.
  val contextMenuState = state<ContextMenuData?> { null }
  // The action fires on the ShowContextMenu trigger and needs an editor model in the invocation
  // data; an origin point is optional.
  val showContextMenuAction = buildAction(
    id = TextInputActionIds.ShowContextMenu.id,
    debugText = "Show Context Menu"
  ) {
    shortcut(CommonTrigger.ShowContextMenu)
    val editorModelRequirement = required(CommonDataKeys.editorModel)
    val originPointRequirement = optional(CommonDataKeys.originPoint)
    callback { invocation ->
      val offset = invocation[editorModelRequirement].editor.multiCaret.primaryCaret.offset
      contextMenuState.update { ContextMenuData(offset, invocation[originPointRequirement]) }
      stop()
    }
  }
  // Each recomposition while the state is set appends one context-menu popup to the caller's
  // popups; the caller's EditorData itself is not modified.
  val editorData = if (read(contextMenuState) != null) {
    val (offset, originPoint) = read(contextMenuState)!!
    // Example: an invocation carrying an origin point anchors the menu at that point, while one
    // without it anchors at the recorded offset, say 5, through Position.Offset(5).
    editorData.copy(
      popups = editorData.popups + EditorPopup(
        position = originPoint?.let { EditorPopup.Position.AnchorPointOffset(it) }
                   ?: EditorPopup.Position.Offset(offset),
        id = "text-input/context-menu",
        actionOwnerId = TEXT_INPUT_ACTION_OWNER_ID,
        onCancel = {
          contextMenuState.update { null }
          true
        },
        focusable = true
      ) {
        // Each item performs its standard trigger and then clears the state, so the menu closes
        // after every choice.
        Menu(
          buildMenu(
            MenuItem.Action(
              text = "Cut",
              shortcut = triggerToShortcut(CommonTrigger.Cut),
              onClick = { performAction(it, CommonTrigger.Cut); contextMenuState.update { null } }
            ),
            MenuItem.Action(
              text = "Copy",
              shortcut = triggerToShortcut(CommonTrigger.Copy),
              onClick = { performAction(it, CommonTrigger.Copy); contextMenuState.update { null } }
            ),
            MenuItem.Action(
              text = "Paste",
              shortcut = triggerToShortcut(CommonTrigger.Paste),
              onClick = { performAction(it, CommonTrigger.Paste); contextMenuState.update { null } }
            )
          )
        )
      }
    )
  }
  else editorData
  return Pair(editorData, showContextMenuAction)
}

/**
 * Returns a builder instead of drawing, so the colours of the current state can be passed in later
 * as it.
 */
@Composable
fun ElnoviaContext.simplePlaceholderBuilder(
  text: String,
  textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.default,
): @Composable ElnoviaContext.(TextInputStateColors) -> Unit = {
  simplePlaceholder(text = text, textStyleKey = textStyleKey, stateColors = it)
}

/**
 * Draws the text in the hint colour of whatever state colours it receives, so the placeholder
 * follows the disabled, focused and hovered variants.
 */
@Composable
fun ElnoviaContext.simplePlaceholder(
  text: String,
  modifier: Modifier = Modifier,
  textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.default,
  stateColors: TextInputStateColors
) {
  UiText(
    text = text,
    color = stateColors.hint,
    style = textStyleKey,
    modifier = modifier
  )
}

@Composable
internal fun ElnoviaContext.prepareEditorTheme(
  colors: TextInputColors,
  textStyle: TextInputTextStyle,
  enabled: Boolean,
  hovered: Boolean,
  focusState: FocusState?
): Theme = run {
  // Colours come from getStateColors, so disabled beats focused, which beats hovered.
  val currentStateColors = getStateColors(colors, enabled, hovered, focusState)
  // The patched theme gives the editor the state's text colour, the style's selection background
  // and caret colour, and a transparent island background so the field's own background shows
  // through.
  theme.patch(
    editorScheme.text.key to theme.textAttrs(editorScheme.text).copy(foreground = currentStateColors.text),
    editorScheme.selection.key to theme.textAttrs(editorScheme.selection)
      .copy(foreground = currentStateColors.text, background = colors.selection),
    ThemeKeys.IslandBackground to Color.Transparent,
    ThemeKeys.EditorCaretBackground to colors.caret,
    // The editor draws the gray completion in this key's colour: the hint colour of the current state.
    ThemeKeys.inputFieldHintDefault to currentStateColors.hint,
    TextStyleKeys.code to when (textStyle) {
      TextInputTextStyle.Default -> theme.textSpec(TextStyleKeys.default)
      TextInputTextStyle.DefaultMultiline -> theme.textSpec(TextStyleKeys.defaultMultiline)
      TextInputTextStyle.Code -> theme.textSpec(TextStyleKeys.code)
    }
  )
}

/**
 * Checks run in priority order. For example, an enabled, focused and hovered input gets focused
 * colours, while a disabled but focused one gets disabled colours. A null focusState counts as not
 * focused.
 */
internal fun getStateColors(
  colors: TextInputColors,
  enabled: Boolean,
  hovered: Boolean,
  focusState: FocusState?
) = when {
  !enabled -> colors.disabled
  focusState?.isFocused == true -> colors.focused
  hovered -> colors.hovered
  else -> colors.default
}

/**
 * The whole document text as a String. InnerTextInputContent uses it to decide whether the
 * placeholder is shown.
 */
internal val EditorModel.content: String
  get() = editor.document.text.view().charSequence().toString()

fun createTextInputData(
  content: String = "",
  selectAll: Boolean = false,
  softWrapEnabled: Boolean = false,
  softWrapBuilder: SoftWrapBuilder = FixedWidthSoftWrapBuilder(),
  scrollCommandTimestamp: Long = 0L,
  textInputMode: TextInputMode = TextInputMode.OneLine,
  password: Boolean = false,
  enabled: Boolean = true,
): TextInputData {
  // The same Text value seeds both the editor and, in password mode, the hidden-text component, so
  // the two start from the same content.
  val text = Text.fromString(content)
  // The oneLine flag is set for OneLine and MultiSoftLine and cleared only for MultiLine. For
  // example, a MultiLine mode with minLines 3 and maxLines 10 gives oneLine false, minLines 3 and
  // maxLines 10, while OneLine gives 1 and 1.
  return TextInputData(
    editor = simpleEditor(
      text = text,
      initSelection = selectAll,
      oneLine = textInputMode is TextInputMode.OneLine || textInputMode is TextInputMode.MultiSoftLine,
      enabled = enabled,
      softWrap = softWrapEnabled,
      scrollCommandTimestamp = scrollCommandTimestamp,
      softWrapBuilder = softWrapBuilder,
      data = if (password) {
        // In password mode, a PasswordComponent built from the hidden form of the initial text is
        // stored under SimpleDocumentPasswordKey. Otherwise the editor gets an empty data map.
        BoundedOpenMap.emptyBounded().assoc(
          SimpleDocumentPasswordKey,
          PasswordComponent(PasswordComponent.hideText(text))
        )
      }
      else BoundedOpenMap.emptyBounded()
    ),
    minLines = when (textInputMode) {
      is TextInputMode.MultiLine -> textInputMode.minLines
      is TextInputMode.MultiSoftLine -> textInputMode.minLines
      TextInputMode.OneLine -> 1
    },
    maxLines = when (textInputMode) {
      is TextInputMode.MultiLine -> textInputMode.maxLines
      is TextInputMode.MultiSoftLine -> textInputMode.maxLines
      TextInputMode.OneLine -> 1
    }
  )
}

/**
 * Wraps the editor's own caret highlighter. The caret blinks only when that highlighter asks for
 * blinking and [blinkingEnabled] allows it; otherwise the caret is steady.
 */
internal fun editorCaretsHighlighterBlinking(
  editorData: EditorData,
  blinkingEnabled: Boolean
): @Composable ElnoviaContext.(MultiCaret, active: Boolean) -> CaretStyle = { caret, isActive ->
  editorData.caretsHighlighter(this, caret, isActive).let {
    // Only the blinking flag is changed; every other field of the highlighter's CaretStyle passes
    // through as returned.
    it.copy(blinking = it.blinking && blinkingEnabled)
  }
}
