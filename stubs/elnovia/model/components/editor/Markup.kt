// Stand-in for the framework's editor markup types (elnovia.model.components.editor).
package elnovia.model.components.editor

/** Data of a markup interval: it names the text attributes that draw it. */
interface MarkupData {
  fun attributesKey(): TextAttributesKey
}

/** Whether and how markup reacts to the pointer hovering it. */
enum class HoverableKind { NotHoverable, Hyperlink, Error }

/** Which whitespace the editor marks. */
enum class RenderWhitespace { None, Leading, Trailing, All }
