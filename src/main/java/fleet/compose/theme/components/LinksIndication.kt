/*
 * Provides a Compose indication that adds no press, hover or focus visuals: it returns one shared
 * instance whatever the interaction source.
 */
@file:Suppress("DEPRECATION_ERROR")
package fleet.compose.theme.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.drawscope.ContentDrawScope


internal object LinksIndication : Indication {
    @Composable
    override fun rememberUpdatedInstance(
        interactionSource: InteractionSource
    ): IndicationInstance = LinksIndicationInstance

    private object LinksIndicationInstance : IndicationInstance {
        override fun ContentDrawScope.drawIndication() {
            // Calling drawContent is required, or the element itself would not render.
            drawContent()
        }
    }
}
