/*
 * Lays out up to three segments in one row: an optional prefix, the editor, and an optional
 * suffix. The style padding is split among them so the row as a whole is padded once. Prefix and
 * suffix go through decorationBox.withModifier with their own padding, a vertical alignment in the
 * row and the default pointer icon. The editor runs in decorationBox's scope with weight 1f, so it
 * takes the width the side segments leave. The order of calls sets the on-screen order.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import elnovia.ElnoviaContext
import elnovia.ui.withModifier
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel

internal class TextInputRowContent(
    val prefixBuilder: (@Composable ElnoviaContext.() -> Unit)?,
    val style: TextInputStyle,
    val layoutDirection: LayoutDirection,
    val prefixAlignment: Alignment.Vertical,
    val decorationBox: FocusTargetScope,
    val wrappedEditorModel: EditorModel,
    val themedEditorData: EditorData,
    val segmentGap: Dp,
    val suffixBuilder: (@Composable ElnoviaContext.() -> Unit)?,
    val placeholderBuilder: (@Composable ElnoviaContext.(TextInputStateColors) -> Unit)?,
    val stateColors: TextInputStateColors,
    val suffixAlignment: Alignment.Vertical,
): @Composable (RowScope) -> Unit{
    @Composable override fun invoke(row: RowScope) {
        // The prefix takes the outer start, top and bottom padding but no end
        // padding, because the editor's start gap separates them.
        if (prefixBuilder != null) {
            // Modifier.align exists only in RowScope, hence with(row), and is chained after the
            // padding with then.
            decorationBox.withModifier(Modifier.padding(
                start = style.padding.calculateStartPadding(layoutDirection),
                top = style.padding.calculateTopPadding(),
                bottom = style.padding.calculateBottomPadding(),
            ).then(with(row) { Modifier.align(prefixAlignment) }).pointerHoverIcon(PointerIcon.Default), prefixBuilder)
        }
        with(decorationBox) {
            // A prefix or suffix replaces the outer padding on its side with the segment gap
            val editorContentPadding = PaddingValues(
                start = if (prefixBuilder == null) style.padding.calculateStartPadding(layoutDirection)
                else segmentGap,
                top = style.padding.calculateTopPadding(),
                end = if (suffixBuilder == null) style.padding.calculateEndPadding(layoutDirection)
                else segmentGap,
                bottom = style.padding.calculateBottomPadding(),
            )
            // With weight 1f the editor fills the remaining width. For example, with 16dp style
            // padding on every side, an 8dp segmentGap and only a prefix, the prefix gets 16dp
            // start, and the editor gets 8dp start and 16dp end.
            InnerTextInputContent(
                wrappedEditorModel,
                themedEditorData,
                editorContentPadding,
                placeholderBuilder = TextInputBoxPlaceholder(
                    placeholderBuilder, stateColors
                ),
                modifier = with(row) { Modifier.weight(1f) }
            )
        }
        if (suffixBuilder != null) {
            decorationBox.withModifier(
                with(row) {
                    // The suffix mirrors the prefix: it gets top, end and bottom padding but no
                    // start, since the editor's segmentGap end padding sits between them.
                    Modifier.padding(
                        top = style.padding.calculateTopPadding(),
                        end = style.padding.calculateEndPadding(layoutDirection),
                        bottom = style.padding.calculateBottomPadding(),
                    ).align(suffixAlignment)
                }.pointerHoverIcon(PointerIcon.Default),
                suffixBuilder
            )
        }
    }
}
