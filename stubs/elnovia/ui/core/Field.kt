// Stand-in for the framework's cell metadata key (elnovia.ui.core.Field), see elnovia.StateCell.
package elnovia.ui.core

/** Names a piece of metadata attached to a cell. */
data class Field(val name: String)
