// Stand-in for the framework's text input data (elnovia.model.components).
package elnovia.model.components

import andel.editor.SimpleEditorState

/** A text input's editor state and its height in lines. */
data class TextInputData(val editor: SimpleEditorState, val minLines: Int, val maxLines: Int)
