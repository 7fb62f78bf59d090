/*
 * Builds themed notification banners in Compose. Four public Banner overloads take the text as a
 * String or an AnnotatedString, and an icon as a theme key or as custom content. All of them lead
 * to BannerInternal, which picks background and border colors from the BannerStyle and assembles
 * the text, the actions and an optional close button. BannerInternal then passes everything to a
 * private layout Banner, which draws the rounded, bordered, width-bounded surface. That layout
 * puts the main content and the actions in one row and stacks the detail content below it; each
 * layer wraps its body in boundary.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import fleet.compose.theme.theme
import fleet.compose.theme.surface
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.popupButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle

import elnovia.ElnoviaContext
import elnovia.model.CommonTrigger
import elnovia.model.ThemeKey
import elnovia.model.performAction
import elnovia.ui.core.boundary

/**
 * Corner shape of every banner drawn by the public overloads, because BannerInternal never
 * overrides the layout's shape parameter.
 */
val BannerShape = RoundedCornerShape(6.dp)

/**
 * Copies the one-line paragraph style with the arguments 2 and "…"; only the banner text in
 * BannerInternal uses it.
 */
val BannerTextParagraphStyle = NoriaParagraphStyle.oneLine.copy(2, "…")

/**
 * Theme key for the close button's icon, used only when showCloseButton is true.
 */
val BannerCloseIconKey = ThemeKey<String>("icons.close")

@Composable
public fun ElnoviaContext.Banner(
    text: String,
    style: BannerStyle,
    modifier: Modifier = Modifier,
    icon: ThemeKey<String>? = null,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    // Wraps the plain string in an AnnotatedString with no spans and reuses the icon-key overload,
    // so both text forms render the same way.
    Banner(
        text = AnnotatedString(text),
        style = style,
        modifier = modifier,
        icon = icon,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

@Composable
public fun ElnoviaContext.Banner(
    text: AnnotatedString,
    style: BannerStyle,
    modifier: Modifier = Modifier,
    icon: ThemeKey<String>? = null,
    actions: @Composable RowScope.() -> Unit = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    Banner(
        text = text,
        style = style,
        iconContent = {
            if (icon != null) {
                // Aligns the icon to the text baseline instead of the row's vertical centering;
                // when icon is null the slot emits nothing and the text starts the row.
                Icon(icon, modifier = Modifier.alignByBaseline())
            }
        },
        modifier = modifier,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent
    )
}

@Composable
public fun ElnoviaContext.Banner(
    text: String,
    style: BannerStyle,
    iconContent: @Composable (RowScope.() -> Unit),
    modifier: Modifier = Modifier,
    actions: @Composable (RowScope.() -> Unit) = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    // Same String-to-AnnotatedString conversion as the icon-key variant, but the caller's icon
    // content goes straight to BannerInternal.
    BannerInternal(
        text = AnnotatedString(text),
        style = style,
        iconContent = iconContent,
        modifier = modifier,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

@Composable
public fun ElnoviaContext.Banner(
    text: AnnotatedString,
    style: BannerStyle,
    iconContent: @Composable (RowScope.() -> Unit),
    modifier: Modifier = Modifier,
    actions: @Composable (RowScope.() -> Unit) = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    BannerInternal(
        text = text,
        style = style,
        iconContent = iconContent,
        modifier = modifier,
        actions = actions,
        showCloseButton = showCloseButton,
        detailContent = detailContent,
    )
}

@Composable
private fun ElnoviaContext.BannerInternal(
    text: AnnotatedString,
    style: BannerStyle,
    iconContent: @Composable (RowScope.() -> Unit),
    modifier: Modifier = Modifier,
    actions: @Composable (RowScope.() -> Unit) = {},
    showCloseButton: Boolean = false,
    detailContent: @Composable ColumnScope.() -> Unit = {},
) {
    boundary {
        // The when expression must cover every BannerStyle, so a new style fails to compile until
        // it gets a branch here; PRIMARY uses the Info key pair.
        val (background, border) = when (style) {
            BannerStyle.PRIMARY -> ThemeKeys.bannerBackgroundInfo to ThemeKeys.bannerBorderInfo
            BannerStyle.DANGEROUS -> ThemeKeys.bannerBackgroundDangerous to ThemeKeys.bannerBorderDangerous
            BannerStyle.WARNING -> ThemeKeys.bannerBackgroundWarning to ThemeKeys.bannerBorderWarning
            BannerStyle.POSITIVE -> ThemeKeys.bannerBackgroundPositive to ThemeKeys.bannerBorderPositive
            BannerStyle.AI -> ThemeKeys.bannerBackgroundAi to ThemeKeys.bannerBorderAi
        }
        // Resolves the chosen keys against the current theme, so banner colors follow theme
        // changes rather than fixed values.
        val backgroundColor = theme[background]
        val borderColor = theme[border]

        Banner(
            modifier = modifier,
            backgroundColor = backgroundColor,
            borderColor = borderColor,
            actionsContent = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Caller actions get their own 8dp-spaced row, so they stay grouped; the close
                    // button sits beside that group with the layout row's 12dp spacing.
                    actions()
                }
                if (showCloseButton) {
                    // The close button dismisses the banner by dispatching the cancel trigger
                    GhostButton(
                        icon = BannerCloseIconKey,
                        style = popupButtonStyle(),
                        onClick = { actionContext.performAction(CommonTrigger.Cancel) }
                    )
                }
            },
            detailContent = detailContent,
        ) {
            // Icon and text sit 4dp apart; the text's weight of 1f takes the remaining width, so
            // the icon keeps its natural size and long text wraps instead of pushing it out.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                iconContent()
                UiText(
                    text = text,
                    color = theme[ThemeKeys.bannerText],
                    style = TextStyleKeys.defaultMultiline,
                    paragraphStyle = BannerTextParagraphStyle,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Layout shell behind all public overloads; BannerInternal always supplies both colors, so the
 * info background and white border defaults apply only to direct callers.
 */
@Composable
private fun ElnoviaContext.Banner(
    modifier: Modifier = Modifier,
    backgroundColor: Color = theme[ThemeKeys.bannerBackgroundInfo],
    borderColor: Color = Color.White,
    shape: Shape = BannerShape,
    actionsContent: @Composable (RowScope.() -> Unit),
    detailContent: @Composable (ColumnScope.() -> Unit),
    content: @Composable (ElnoviaContext.() -> Unit),
) {
    boundary {
        // The caller's modifier is applied first, then the width is clamped to 440–800dp and the
        // height to at least 40dp. Surface is applied before padding, so the 16dp/8dp padding
        // falls inside the border.
        Column(
            modifier = modifier.widthIn(min = 440.dp, max = 800.dp)
                .heightIn(min = 40.dp)
                .surface(backgroundColor, Thickness.regular, borderColor, shape = shape)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The weighted Box fills the space left over after the actions, which pushes the
                // actions to the trailing edge. propagateMinConstraints passes the Box's minimum
                // size down to its content.
                Box(modifier = Modifier.weight(1f), propagateMinConstraints = true) {
                    content()
                }
                actionsContent()
            }
            // Detail content goes under the main row, inside the same padded surface and 8dp
            // column spacing, and spans the column's full width.
            detailContent()
        }
    }
}
