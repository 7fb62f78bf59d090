package elnovia.ui.components.editor

/**
 * Empty `() -> Unit` action.
 */
internal object EmptyInterlineAction : () -> Unit {
    /**
     * One shared instance, and calling it has no effect.
     */
    override fun invoke() {}
}
