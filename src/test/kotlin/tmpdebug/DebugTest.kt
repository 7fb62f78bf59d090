package tmpdebug

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import elnovia.ui.components.clickable
import elnovia.ui.testing.ui
import org.junit.jupiter.api.Test

class DebugTest {
  @Test
  fun clickOnce() {
    val n = mutableStateOf(0)
    ui({
      val v = n.value
      clickable(onClick = { _, _ -> println("CLICK at $v"); n.value = v + 1 }) { Box(Modifier.size(50.dp)) }
    }) {
      println("before"); click(20f, 20f); println("after ${n.value}")
    }
  }
}
