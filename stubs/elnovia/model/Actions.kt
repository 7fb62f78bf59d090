// Stand-in for the framework's actions (elnovia.model): actions with triggers and data
// requirements, found along the focus chain (see elnovia.ui.core.FocusNode).
package elnovia.model

import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import fleet.compose.foundation.FocusDataContext
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

data class ActionId(val id: String)

/** Names the owner of actions, e.g. a popup. */
data class ActionOwnerId(val id: String)

/** Names a piece of data in an [ActionContext]; [T] is the type of its value. */
class DataKey<T>(val name: String) {
  override fun toString(): String = name
}

/** Whether an event or trigger goes on to the next handler. */
enum class Propagate { CONTINUE, STOP }

/** A piece of data an action reads; see [ActionBuilder.required] and [ActionBuilder.optional]. */
class Requirement<T> internal constructor(val key: DataKey<*>, val isRequired: Boolean)

/** The data an action's callback runs with. */
class ActionInvocation(val context: ActionContext) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(requirement: Requirement<T>): T = context[requirement.key] as T
}

/** Runs [callback] for [triggers] when the data of [requirements] is there. */
class Action(
  val id: ActionId,
  val debugText: String,
  val triggers: List<CommonTrigger>,
  val requirements: List<Requirement<*>>,
  val callback: (ActionInvocation) -> Propagate,
) {
  /** Runs the callback if the required data is in [context]; CONTINUE otherwise. */
  fun perform(context: ActionContext): Propagate =
    if (requirements.all { !it.isRequired || context[it.key] != null }) callback(ActionInvocation(context))
    else Propagate.CONTINUE

  override fun toString(): String = "Action(${id.id}, $debugText)"
}

class ActionBuilder internal constructor() {
  private val triggers = mutableListOf<CommonTrigger>()
  private val requirements = mutableListOf<Requirement<*>>()
  private var callback: (ActionInvocation) -> Propagate = { Propagate.CONTINUE }

  /** The action runs for [trigger], e.g. from its keys (see [CommonTrigger]). */
  fun shortcut(trigger: CommonTrigger) {
    triggers += trigger
  }

  /** The action runs only when [key] has a value. */
  fun <T : Any> required(key: DataKey<T>): Requirement<T> = Requirement<T>(key, true).also { requirements += it }

  fun <T : Any> optional(key: DataKey<T>): Requirement<T?> = Requirement<T?>(key, false).also { requirements += it }

  /** What the action does; it returns whether the trigger goes on to other actions. */
  fun callback(body: (ActionInvocation) -> Propagate) {
    callback = body
  }

  /** The trigger is handled: no other action gets it. */
  fun stop(): Propagate = Propagate.STOP

  internal fun build(id: ActionId, debugText: String) = Action(id, debugText, triggers.toList(), requirements.toList(), callback)
}

fun buildAction(id: ActionId, debugText: String, builder: ActionBuilder.() -> Unit): Action =
  ActionBuilder().apply(builder).build(id, debugText)

/**
 * The data an action runs with: the values [put] here, then the focus data of [focusNode]'s chain
 * (`overrideFocusData` of outer nodes first, then `focusData` of inner nodes first).
 */
class ActionContext(
  val focusNode: FocusNode?,
  val initiator: Initiator,
  private val values: PersistentMap<DataKey<*>, Any?> = persistentMapOf(),
) {
  private val focusData: Map<DataKey<*>, Any?> by lazy {
    val collected = FocusDataContext()
    val chain = focusNode?.chain.orEmpty().toList()
    chain.asReversed().forEach { node -> node.overrideDataProviders.forEach { it.value(collected) } }
    chain.forEach { node -> node.dataProviders.forEach { it.value(collected) } }
    collected.values
  }

  /** A context with [value] under [key]; [tag] names who put it, lookups ignore it. */
  fun <T> put(key: DataKey<T>, value: T, tag: Any? = null): ActionContext =
    ActionContext(focusNode, initiator, values.put(key, value))

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = (if (key in values) values[key] else focusData[key]) as T?

  /** Actions along the focus chain in the order they get a trigger: overriding ones of outer nodes first. */
  internal val actions: Sequence<Action>
    get() {
      val chain = focusNode?.chain.orEmpty().toList()
      return chain.asReversed().asSequence().flatMap { n -> n.overrideActions.flatMap { it.value } } +
        chain.asSequence().flatMap { n -> n.actions.flatMap { it.value } }
    }
}

/** Runs the first action along the focus chain that handles [trigger]; true if one stopped it. */
fun ActionContext.performAction(trigger: CommonTrigger): Boolean =
  actions.filter { trigger in it.triggers }.any { it.perform(this) == Propagate.STOP }

/** Runs the action [id] found first along the focus chain; true if it stopped. */
fun ActionContext.performAction(id: ActionId): Boolean =
  actions.firstOrNull { it.id == id }?.perform(this) == Propagate.STOP

@JvmName("performActionIn")
fun performAction(context: ActionContext, trigger: CommonTrigger): Boolean = context.performAction(trigger)
