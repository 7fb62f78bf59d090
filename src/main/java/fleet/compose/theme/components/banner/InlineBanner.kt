/*
 * Draws an inline banner: a bordered surface with a header row holding the message and its
 * actions, and optional detail content below it. Each of the four public overloads reaches the
 * private InlineBannerInternal, either directly or through another overload. InlineBannerInternal
 * reads the banner colours from the theme and builds the trailing actions, adding a close button
 * when asked. It wraps the icon and text in a row and hands everything to the private layout
 * overload, which sizes the surface and places each slot.
 */
package fleet.compose.theme.components.banner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.popupButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import elnovia.ElnoviaContext
import elnovia.model.CommonTrigger
import elnovia.model.ThemeKey
import elnovia.model.performAction
import elnovia.ui.core.boundary

/**
 * Starts from the one-line style but allows up to three lines, so longer messages wrap and are cut
 * with an ellipsis after the third line.
 */
private val InlineBannerTextParagraphStyle: NoriaParagraphStyle =
    NoriaParagraphStyle.oneLine.copy(maxLines = 3, ellipsis = "…")

/**
 * Public getter that returns the same private instance each time, so callers can match the
 * banner's text style without building their own copy.
 */
val inlineBannerTextParagraphStyle: NoriaParagraphStyle
    get() = InlineBannerTextParagraphStyle

/**
 * Plain-string form with an optional theme icon key; it wraps the text in an AnnotatedString and
 * passes every other argument through unchanged.
 */
@Composable
fun ElnoviaContext.InlineBanner(
    text: String,
    modifier: Modifier = Modifier,
    icon: ThemeKey<String>? = null,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    InlineBanner(
        text = AnnotatedString(text),
        modifier = modifier,
        icon = icon,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

@Composable
fun ElnoviaContext.InlineBanner(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    icon: ThemeKey<String>? = null,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    // Turns the nullable icon key into an iconContent slot; when the key is null the slot emits
    // nothing, so the header row holds only the text.
    InlineBanner(
        text = text,
        iconContent = {
            if (icon != null) {
                // Aligns the icon by baseline instead of the centre alignment the enclosing row
                // applies to its other children.
                Icon(icon, modifier = Modifier.alignByBaseline())
            }
        },
        modifier = modifier,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

/**
 * Form for callers that supply their own icon composable; it converts the string and goes straight
 * to the shared implementation.
 */
@Composable
fun ElnoviaContext.InlineBanner(
    text: String,
    iconContent: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    InlineBannerInternal(
        text = AnnotatedString(text),
        iconContent = iconContent,
        modifier = modifier,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

/**
 * AnnotatedString form with a custom icon slot; it forwards every argument unchanged.
 */
@Composable
fun ElnoviaContext.InlineBanner(
    text: AnnotatedString,
    iconContent: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    InlineBannerInternal(
        text = text,
        iconContent = iconContent,
        modifier = modifier,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

/**
 * Shared body for all public overloads; it resolves the theme colours and assembles the action and
 * content slots for the layout overload.
 */
@Composable
private fun ElnoviaContext.InlineBannerInternal(
    text: AnnotatedString,
    iconContent: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    boundary {
        // The background and border are read from the theme here and passed explicitly, so the
        // layout overload's white default border is never used on this path.
        val backgroundColor =
            theme[ThemeKeys.bannerInlineBackground]
        val borderColor =
            theme[ThemeKeys.bannerInlineBorder]
        // Caller actions go first in their own 8dp-spaced row, and the close button follows them;
        // the layout places this whole slot in its top-aligned trailing row.
        val actionsContent: @Composable RowScope.() -> Unit = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                content = actions,
            )
            if (showCloseButton) {
                // The banner keeps no visibility state of its own, so clicking the button only
                // dispatches CommonTrigger.Cancel through performAction with actionContext.
                GhostButton(
                    icon = BannerCloseIconKey,
                    style = popupButtonStyle(),
                    onClick = {
                        performAction(actionContext, CommonTrigger.Cancel)
                    }
                )
            }
        }
        // Named arguments such as backgroundColor and content match only the private layout
        // overload, so this call resolves there and not to a public overload.
        InlineBanner(
            modifier = modifier,
            backgroundColor = backgroundColor,
            borderColor = borderColor,
            actionsContent = actionsContent,
            detailContent = detailContent,
            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    content = {
                        iconContent()
                        UiText(
                            text = text,
                            color = theme[ThemeKeys.bannerInlineText],
                            style = TextStyleKeys.defaultMultiline,
                            paragraphStyle = inlineBannerTextParagraphStyle
                        )
                    }
                )
            }
        )
    }
}

/**
 * Layout-only overload: it knows nothing of text or icons and only places the content, actions and
 * detail slots on a themed surface.
 */
@Composable
private fun ElnoviaContext.InlineBanner(
    modifier: Modifier = Modifier,
    backgroundColor: Color = theme[ThemeKeys.bannerInlineBackground],
    borderColor: Color = Color.White,
    shape: Shape = BannerShape,
    actionsContent: @Composable RowScope.() -> Unit,
    detailContent: @Composable ColumnScope.() -> Unit,
    content: @Composable ElnoviaContext.() -> Unit,
) {
    boundary {
        // Width is held between 200dp and 800dp, with a 40dp minimum height; surface comes before
        // padding, so the 8dp padding falls inside the border.
        Column(
            modifier = modifier
                .widthIn(min = 200.dp, max = 800.dp)
                .heightIn(min = 40.dp)
                .surface(
                    color = backgroundColor,
                    shape = shape,
                    thickness = Thickness.regular,
                    borderColor = borderColor,
                )
                .padding(8.dp, 8.dp)
                .wrapContentHeight(Alignment.Top),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Row(
                    modifier = Modifier
                        .wrapContentHeight(Alignment.CenterVertically),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .weight(1f),
                            propagateMinConstraints = true,
                            content = { content(this@boundary) },
                        )
                        Row(
                            modifier = Modifier.align(Alignment.Top),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            // actions are laid out in the enclosing row's scope
                            content = { actionsContent(this@Row) },
                        )
                    }
                )
                detailContent()
            }
        )
    }
}
