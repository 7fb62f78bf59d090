/*
 * Renders theme decorations in a test window and checks them by sampling pixels: separators, list
 * cells in each state and the popup frame must match light-theme colours, annotated strings must
 * carry the expected ranges, and an animated GIF must show both of its frames over time. Each test
 * lays out components inside ui and tags them with track, so the check block can look up their
 * rectangles in b by key and sample pixels at positions derived from them. The gif helper builds
 * the image bytes in memory with javax.imageio, so the animation test needs no resource file.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.unit.dp
import elnovia.ui.components.list.ListItemOpts
import elnovia.ui.components.list.defaultListCell
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.DefaultPopupModifier
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

class DecorationTest {
  /**
   * Rectangles recorded by track during layout and read back by key in the check blocks.
   */
  private val b = Bounds()

  /**
   * isCursor is always false here, so the four cells differ only by hover, selection and focus.
   */
  private fun opts(selected: Boolean = false, hovered: Boolean = false, focused: Boolean = false) =
    ListItemOpts(isFocused = focused, isHovered = hovered, isSelected = selected, isCursor = false)

  /** Separators, item cells and popup styling drawn in the theme's colours. */
  @Test
  fun separatorsCellsAndPopupStyling() {
    ui({
      Column(Modifier.padding(10.dp)) {
        VerticalSeparator(Modifier.height(10.dp).track(b, "v"))
        HorizontalPopupSeparator(Modifier.width(50.dp).track(b, "h"))
        defaultListCell("a", opts(), modifier = Modifier.width(80.dp).height(20.dp).track(b, "plain"))
        defaultListCell("b", opts(hovered = true), modifier = Modifier.width(80.dp).height(20.dp).track(b, "hovered"))
        defaultListCell("c", opts(selected = true, hovered = true), modifier = Modifier.width(80.dp).height(20.dp).track(b, "selected"))
        defaultListCell("d", opts(selected = true, focused = true), modifier = Modifier.width(80.dp).height(20.dp).track(b, "focused"))
        Box(Modifier.padding(10.dp)) { Box(DefaultPopupModifier.size(50.dp).track(b, "popup")) }
      }
    }) {
      val t = lightTheme
      // The vertical separator is sampled on its left edge at mid height and the horizontal one on
      // its top row at mid width, so both checks land on the line itself.
      assertTrue(near(t[ThemeKeys.separatorDefault], pixel(b["v"].left.toInt(), b["v"].center.y.toInt())))
      assertTrue(near(t[ThemeKeys.popupSeparator], pixel(b["h"].center.x.toInt(), b["h"].top.toInt())))
      // Each cell is sampled through edge with an inset of 3. The selected and hovered cell must
      // show the selected colour, so selection wins over hover, and the selected and focused cell
      // must show the focused colour.
      assertTrue(near(t[ThemeKeys.listItemBackgroundDefault], edge(b["plain"], 3)))
      assertTrue(near(t[ThemeKeys.listItemBackgroundHovered], edge(b["hovered"], 3)))
      assertTrue(near(t[ThemeKeys.listItemBackgroundSelected], edge(b["selected"], 3)))
      assertTrue(near(t[ThemeKeys.listItemBackgroundFocused], edge(b["focused"], 3)))
      // The popup is wrapped in 10 dp of padding so that its outer edge can be sampled against the
      // white around it.
      val popup = b["popup"]
      assertTrue(near(t[ThemeKeys.popupBackground], pixel(popup.center.x.toInt(), popup.center.y.toInt())))
      // The outer edge must be neither the fill colour nor white, so DefaultPopupModifier draws
      // something of its own at the rim.
      assertTrue(!near(t[ThemeKeys.popupBackground], edge(popup)) && edge(popup) != Color.White)
    }
  }

  /** Themed annotated strings: styled ranges, links, and disabled links as plain text in their colour. */
  @Test
  fun themedAnnotatedString() {
    // Assigned during composition and read in the check block, which runs later.
    lateinit var text: AnnotatedString
    ui({
      text = buildThemedAnnotatedString {
        text("plain ")
        link("link", linkAnnotation = LinkAnnotation.Url("https://a"))
        link("off", disabledColor = Color.Gray, isEnabled = false, linkAnnotation = LinkAnnotation.Url("https://b"))
        // style is applied after the text is built: range 0 until 5 covers "plain" without its
        // trailing space.
        style(0, 5, backgroundColor = Color.Yellow)
      }
    }) {
      // The parts are joined with no separator: "plain " has 6 chars, so "link" spans 6 to 10 and
      // "off" spans 10 to 13.
      assertEquals("plain linkoff", text.text)
      // Only the enabled link carries a link annotation; the disabled one shows up below as a span
      // in its disabled colour over 10 to 13.
      assertEquals(listOf(6 to 10), text.getLinkAnnotations(0, text.length).map { it.start to it.end })
      assertTrue(text.spanStyles.any { it.start == 0 && it.end == 5 && it.item.background == Color.Yellow })
      assertTrue(text.spanStyles.any { it.start == 10 && it.end == 13 && it.item.color == Color.Gray })
    }
  }

  /** A GIF of 4×4 frames in [colors], 100 ms each. */
  private fun gif(vararg colors: java.awt.Color): ByteArray {
    val out = ByteArrayOutputStream()
    // Takes the first GIF writer that ImageIO offers; next() throws if none is installed.
    val writer = ImageIO.getImageWritersByFormatName("gif").next()
    ImageIO.createImageOutputStream(out).use { stream ->
      writer.output = stream
      // A write sequence lets several frames go into one file.
      writer.prepareWriteSequence(null)
      for (c in colors) {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run { color = c; fillRect(0, 0, 4, 4); dispose() }
        // Starts from the writer's default metadata for this image type and edits its native tree,
        // because frame delay and disposal live only in the GIF-native GraphicControlExtension
        // node. The edited tree is set back into meta before the frame is written with it.
        val meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null)
        val format = meta.nativeMetadataFormatName
        val root = meta.getAsTree(format) as IIOMetadataNode
        // Reuses the existing GraphicControlExtension node, or appends a new one when the default
        // tree has none.
        val control = (0 until root.length).map { root.item(it) }.firstOrNull { it.nodeName == "GraphicControlExtension" } as IIOMetadataNode?
          ?: IIOMetadataNode("GraphicControlExtension").also { root.appendChild(it) }
        // GIF delayTime counts hundredths of a second, so 10 gives 100 ms per frame. Disposal none
        // leaves each frame in place, and the transparency flag is off, so every pixel is opaque.
        mapOf("disposalMethod" to "none", "userInputFlag" to "FALSE", "transparentColorFlag" to "FALSE", "delayTime" to "10",
          "transparentColorIndex" to "0").forEach { (k, v) -> control.setAttribute(k, v) }
        meta.setFromTree(format, root)
        writer.writeToSequence(IIOImage(image, null, meta), null)
      }
      // Ends the sequence while the stream is still open, so the whole image, trailer included,
      // reaches out.
      writer.endWriteSequence()
    }
    return out.toByteArray()
  }

  /** An animated GIF given as bytes plays its frames. */
  @Test
  fun animatedImagePlays() {
    val bytes = gif(java.awt.Color.RED, java.awt.Color.BLUE)
    ui({ WebImage(Modifier.size(20.dp), bytes) }) {
      val seen = HashSet<Color>()
      // Takes 30 samples about 20 ms apart, roughly 600 ms in all, which spans several 100 ms
      // frames. The check passes once both red and blue have been seen, in either order.
      repeat(30) {
        update(1)
        seen += pixel(10, 10)
        Thread.sleep(20)
      }
      // The message prints every colour seen, which shows the missing frame when the check fails.
      assertTrue(Color.Red in seen && Color.Blue in seen, "$seen")
    }
  }
}
