/*
 * Declares the color theme keys for AI-related UI and collects them in one registry. Each public
 * key is built through colorKey, which creates a ThemeKey from a dot-separated name and adds it to
 * a private mutable set. colorKeys exposes that set as an immutable snapshot. Because object
 * properties initialize top to bottom, any first access to the object registers every key, the
 * deprecated ones included, before colorKeys can be read.
 */
package fleet.compose.theme.ai

import androidx.compose.ui.graphics.Color
import kotlinx.collections.immutable.toImmutableSet
import elnovia.model.ThemeKey

public object AiThemeKeys {
  /**
   * Must stay declared above every key property: the keys call colorKey during object
   * initialization, and if this set came later it would still be null at that point.
   */
  private val _colorKeys: MutableSet<ThemeKey<Color>> = mutableSetOf()
  /**
   * The getter copies the set on each read, so a returned snapshot does not change when colorKey
   * registers more keys later.
   */
  public val colorKeys: Set<ThemeKey<Color>> get() = _colorKeys.toImmutableSet()

  /**
   * Public, so code outside this object can register extra keys, and they show up in later
   * colorKeys reads. Whether a second key with the same name adds a new entry depends on ThemeKey
   * equality.
   */
  public fun colorKey(name: String): ThemeKey<Color> = ThemeKey<Color>(name).also {
    _colorKeys.add(it)
  }

  /**
   * Each key's name string is its identifier; the Kotlin property name is only a handle for it.
   */
  public val AiIconText: ThemeKey<Color> = colorKey("text.ai")
  public val AiSnippetBorder: ThemeKey<Color> = colorKey("ai.snippet.border")
  public val AiSnippetHeaderBackground: ThemeKey<Color> = colorKey("ai.snippet.header.background")
  public val AiSnippetEditorBackground: ThemeKey<Color> = colorKey("ai.snippet.editor.background")

  public val AiInputFieldFocusOutlineDefault: ThemeKey<Color> = colorKey("inputField.ai.focusOutline.default")
  public val AiInputFieldFocusBorderDefault: ThemeKey<Color> = colorKey("inputField.ai.focusBorder.default")

  public val AiAttachmentBackgroundDefault: ThemeKey<Color> = colorKey("ai.attachment.background.default")

  /**
   * Button keys come in per-state sets of default, hovered, pressed and disabled for background,
   * text and border, plus focus and separator variants.
   */
  public val AiButtonBackgroundDefault: ThemeKey<Color> = colorKey("button.ai.background.default")
  public val AiButtonBackgroundHovered: ThemeKey<Color> = colorKey("button.ai.background.hovered")
  public val AiButtonBackgroundPressed: ThemeKey<Color> = colorKey("button.ai.background.pressed")
  public val AiButtonBackgroundDisabled: ThemeKey<Color> = colorKey("button.ai.background.disabled")
  public val AiButtonTextDefault: ThemeKey<Color> = colorKey("button.ai.text.default")
  public val AiButtonTextHovered: ThemeKey<Color> = colorKey("button.ai.text.hovered")
  public val AiButtonTextPressed: ThemeKey<Color> = colorKey("button.ai.text.pressed")
  public val AiButtonTextDisabled: ThemeKey<Color> = colorKey("button.ai.text.disabled")
  public val AiButtonTextHint: ThemeKey<Color> = colorKey("button.ai.text.hint")
  public val AiButtonBorderDefault: ThemeKey<Color> = colorKey("button.ai.border.default")
  public val AiButtonBorderHovered: ThemeKey<Color> = colorKey("button.ai.border.hovered")
  public val AiButtonBorderPressed: ThemeKey<Color> = colorKey("button.ai.border.pressed")
  public val AiButtonBorderDisabled: ThemeKey<Color> = colorKey("button.ai.border.disabled")
  public val AiButtonFocusBorder: ThemeKey<Color> = colorKey("button.ai.focusBorder")
  public val AiButtonFocusRing: ThemeKey<Color> = colorKey("button.ai.focusOutline")
  public val AiButtonSeparatorDefault: ThemeKey<Color> = colorKey("button.ai.separator.default")
  public val AiButtonSeparatorDisabled: ThemeKey<Color> = colorKey("button.ai.separator.disabled")
  public val AiButtonSplitFocusBorder: ThemeKey<Color> = colorKey("button.ai.split.focusOutline")

  /**
   * Error and warning each pair a border key with a fill key, named background in the string.
   */
  public val AiErrorBorder: ThemeKey<Color> = colorKey("ai.error.border")
  public val AiErrorFill: ThemeKey<Color> = colorKey("ai.error.background")
  public val AiWarningBorder: ThemeKey<Color> = colorKey("ai.warning.border")
  public val AiWarningFill: ThemeKey<Color> = colorKey("ai.warning.background")

  public val AiThreadBackground: ThemeKey<Color> = colorKey("ai.thread.background.default")
  public val AiThreadBackgroundHovered: ThemeKey<Color> = colorKey("ai.thread.background.hovered")

  /**
   * One background per agent state inside a thread: running, error and finished.
   */
  public val AiThreadAgentRunningBackground: ThemeKey<Color> = colorKey("ai.thread.agent.running.background")
  public val AiThreadAgentErrorBackground: ThemeKey<Color> = colorKey("ai.thread.agent.error.background")
  public val AiThreadAgentFinishedBackground: ThemeKey<Color> = colorKey("ai.thread.agent.finished.background")


  /**
   * @deprecated Use default icon color.
   */
  @Deprecated("Use default icon color")
  public val AiIconBackground: ThemeKey<Color> = colorKey("ai.icon.background")

  /**
   * @deprecated Use default icon color.
   */
  @Deprecated("Use default icon color")
  public val AiIconBackgroundSecondary: ThemeKey<Color> = colorKey("ai.icon.background.secondary")

  /**
   * @deprecated Use default icon color.
   */
  @Deprecated("Use default icon color")
  public val AiUserIconBackground: ThemeKey<Color> = colorKey("ai.user.icon.background")

  /**
   * @deprecated Use default icon color.
   */
  @Deprecated("Use default icon color")
  public val AiUserIconBackgroundSecondary: ThemeKey<Color> = colorKey("ai.user.icon.background.secondary")

  /**
   * @deprecated Use text.* colors.
   */
  @Deprecated("Use text.* colors")
  public val AiUserIconText: ThemeKey<Color> = colorKey("ai.user.icon.text")
}
