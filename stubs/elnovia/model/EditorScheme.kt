// Stand-in for the framework's editor scheme: the text attribute keys the editor draws with.
package elnovia.model

import elnovia.model.components.editor.TextAttributesKey

class EditorScheme {
  val text = TextAttributesKey("editor.text")
  val selection = TextAttributesKey("editor.selection")
  val selectionFocused = TextAttributesKey("editor.selectionFocused")
  val linkHovered = TextAttributesKey("editor.linkHovered")
  val composableText = TextAttributesKey("editor.composableText")
  val hoveredError = TextAttributesKey("editor.hoveredError")
}

val editorScheme: EditorScheme = EditorScheme()
