// Stand-in for fleet.util.EnumSet: an immutable set of enum constants.
package fleet.util

class EnumSet<E : Enum<E>>(elements: Iterable<E>) : Set<E> by elements.toSet()
