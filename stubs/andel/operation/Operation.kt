// Stands in for andel.operation of the andel text engine: offsets captured on one document version.
package andel.operation

import andel.editor.Document
import andel.editor.Version

/** An offset as it was in one version of a document. */
class CapturedOffset internal constructor(internal val version: Version, internal val offset: Long)

fun Document.captureOffset(offset: Long): CapturedOffset = CapturedOffset(version, offset)

/** The offset carried through the edits up to [document]; null if [document] does not follow its version. */
fun CapturedOffset.rebaseOrNull(document: Document): Long? =
  version.rebase(offset, document.version)?.takeIf { it in 0L..document.text.charCount }
