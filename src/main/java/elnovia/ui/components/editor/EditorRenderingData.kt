/*
 * Bundles the previous and current editor state, the changes between them, caret intervals and
 * text, font and line-height settings into one value.
 */
package elnovia.ui.components.editor

import andel.intervals.Interval
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.text.TextSpec
import elnovia.model.components.editor.TextAttributesKey

/**
 * As a data class, two instances are equal only when all nine fields are equal; oldViewport and
 * oldEditorData may be null, while newEditorData may not.
 */
private data class EditorRenderingData(
  val oldViewport: EditorViewport?,
  val editorDataChanges: EditorDataChanges,
  val oldEditorData: EditorData?,
  val newEditorData: EditorData,
  val caretIntervals: List<List<Interval<*, TextAttributesKey>>>,
  val textSpec: TextSpec,
  val fontRasterSettings: FontRasterizationSettings,
  val effectiveLineHeight: Dp,
  val keysForRoundedBackground: Set<String>,
)
