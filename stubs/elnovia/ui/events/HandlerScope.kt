// Stand-in for the framework's input-handler context (elnovia.ui.events): the context of an input
// event, with the actions and data of the focus chain it happened in.
package elnovia.ui.events

import elnovia.ClosureContext
import elnovia.model.ActionContext
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import fleet.compose.theme.ActionContextCollector

/** Handles an event that [initiator] caused at [focusNode]. */
class HandlerScope(val focusNode: FocusNode?, val initiator: Initiator) : ClosureContext {
  /** At the focus node the collector was attached to. */
  constructor(collector: ActionContextCollector, initiator: Initiator) : this(collector.focusNode, initiator)

  /** The data and actions of the focus chain, for `performAction`. */
  val actionContext: ActionContext get() = ActionContext(focusNode, initiator)
}
