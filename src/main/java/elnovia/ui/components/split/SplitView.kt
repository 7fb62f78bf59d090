/*
 * Builds the option presets and entry points for a two-part split view with a draggable splitter.
 * The option functions read the current splitter style from IslandsLayoutLocals and theme colors
 * to fill a SplitViewOptions. splitView resolves the split state, builds a model with
 * pixel-snapped thickness, runs the caller's builder to get both parts, and hands them to
 * splitViewCore. partPreserveSplitView adapts a plain Dp cell into the SplitState that splitView
 * expects.
 */
package elnovia.ui.components.split

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.compose.theme.density
import fleet.compose.theme.theme
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.keys.ThemeKeys

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.lens
import elnovia.state
import elnovia.ui.components.IslandsLayoutLocals
import elnovia.ui.components.SplitterStyle

@Composable
fun ElnoviaContext.defaultSplitViewOptions() = animatedSplitViewOptions()

/**
 * The Full style gives a regular-width separator-colored line with no insets. The Highlight style
 * gives a thick background-colored line, inset from the edges.
 */
@Composable
fun ElnoviaContext.toolSplitViewOptions(direction: SplitDirection): SplitViewOptions {
    val splitterStyle = IslandsLayoutLocals.LocalSplitterStyle.current
    return SplitViewOptions(
        splitterColor = when (splitterStyle) {
            SplitterStyle.Full -> theme[ThemeKeys.separatorDefault]
            SplitterStyle.Highlight -> theme[ThemeKeys.backgroundPrimary]
        },
        thickness = when (splitterStyle) {
            SplitterStyle.Full -> Thickness.regular
            SplitterStyle.Highlight -> Thickness.thick
        },
        enabledZoneWidth = when (splitterStyle) {
            SplitterStyle.Full -> Thickness.regular
            SplitterStyle.Highlight -> Thickness.thick
        },
        hoveredZoneWidth = Thickness.thick,
        hoveredIndicatorColor = theme[ThemeKeys.highlightResizeBorderCenterHovered],
        pressedIndicatorColor = theme[ThemeKeys.highlightResizeBorderCenterPressed],
        hoveredEdgeRadiusColor = theme[ThemeKeys.highlightResizeBorderEdgeHovered],
        pressedEdgeRadiusColor = theme[ThemeKeys.highlightResizeBorderEdgePressed],
        hideIndicatorWhenDragging = true,
        firstPartStartInset = if(splitterStyle == SplitterStyle.Full) 0.dp else when (direction) {
            SplitDirection.VERTICAL -> 6.dp
            SplitDirection.HORIZONTAL -> 0.dp
        },
        secondPartStartInset = if(splitterStyle == SplitterStyle.Full) 0.dp else 6.dp,
        endInset = if(splitterStyle == SplitterStyle.Full) 0.dp else when (direction) {
            SplitDirection.VERTICAL -> 6.dp
            SplitDirection.HORIZONTAL -> 0.dp
        },
    )
}

/**
 * With Highlight the line is transparent, so only the hover and press indicators show it.
 */
@Composable
fun ElnoviaContext.animatedSplitViewOptions(): SplitViewOptions {
    val splitterStyle = IslandsLayoutLocals.LocalSplitterStyle.current
    return SplitViewOptions(
        splitterColor = when (splitterStyle) {
            SplitterStyle.Full -> theme[ThemeKeys.separatorDefault]
            SplitterStyle.Highlight -> Color.Transparent
        },
        thickness = Thickness.regular,
        hoveredZoneWidth = Thickness.thick,
        hoveredIndicatorColor = theme[ThemeKeys.highlightResizeBorderCenterHovered],
        pressedIndicatorColor = theme[ThemeKeys.highlightResizeBorderCenterPressed],
    )
}

/**
 * Zero thickness with a zero enabled zone leaves no visible splitter line.
 */
@Composable
fun ElnoviaContext.invisibleSplitViewOptions() = SplitViewOptions(
    splitterColor = Color.Transparent,
    thickness = 0.dp,
    enabledZoneWidth = 0.dp,
    1.dp,
)

@Composable
fun ElnoviaContext.splitView(
    direction: SplitDirection,
    stretchPolicy: StretchPolicy = StretchPolicy.Ratio(),
    options: SplitViewOptions = toolSplitViewOptions(direction),
    state: StateCell<SplitState>? = null,
    modifier: Modifier = Modifier,
    builder: SplitContext.(SplitModel) -> Unit,
) {
    // A state cell from the caller is used as given. Without one, a local cell is created,
    // starting from the state that stretchPolicy implies.
    val innerState = state ?: state { SplitState.fromPolicy(stretchPolicy) }
    val model = createSplitModel(
        direction = direction,
        stretchPolicy = stretchPolicy,
        options = options.copy(
            // snap the splitter thickness to whole pixels
            thickness = with(density) {
                options.thickness.roundToPx().toDp()
            }
        ),
        state = innerState,
    )
    // The builder must run before collect, since collect returns the first and second elements
    // that the builder registered.
    val scope = SplitContext(this).apply {
        builder(model)
    }
    val (firstElement, secondElement) = scope.collect()
    splitViewCore(model, firstElement, secondElement, modifier)
}

@Composable
fun ElnoviaContext.partPreserveSplitView(
    direction: SplitDirection,
    stretchPolicy: StretchPolicy.PartPreserve,
    options: SplitViewOptions = toolSplitViewOptions(direction),
    partLength: StateCell<Dp>? = null,
    modifier: Modifier = Modifier,
    builder: SplitContext.(SplitModel) -> Unit,
) {
    // The lens exposes the Dp cell as SplitState.PartPreserve(length) and stores the length of any
    // new state back into the cell. That write casts to PartPreserve, so the split state must stay
    // in that form. A null partLength falls back to splitView's local state.
    splitView(
        direction = direction,
        stretchPolicy = stretchPolicy,
        options = options,
        state = partLength?.let {
            lens(
                it,
                { length -> SplitState.PartPreserve(length) },
                { _, splitState -> (splitState as SplitState.PartPreserve).length },
            )
        },
        modifier = modifier,
        builder = builder,
    )
}
