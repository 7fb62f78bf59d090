// Stand-in for the forked Compose member InteractionSource.noriaCollectIsHoveredAsState, on
// collectIsHoveredAsState.
package androidx.compose.foundation.interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import elnovia.ElnoviaContext

/** Whether a pointer hovers the element this source is attached to; [context] is the caller's. */
@Composable
fun InteractionSource.noriaCollectIsHoveredAsState(context: ElnoviaContext): State<Boolean> = collectIsHoveredAsState()
