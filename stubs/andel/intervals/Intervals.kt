// Stands in for andel.intervals of the andel text engine: intervals over a text and their queries.
package andel.intervals

import andel.text.TextRange

/** An interval [from, to] of a text carrying [data]. */
data class Interval<K, out T>(
  val id: K,
  val from: Long,
  val to: Long,
  val greedyLeft: Boolean,
  val greedyRight: Boolean,
  val data: T,
) {
  constructor(id: K, range: TextRange, greedyLeft: Boolean, greedyRight: Boolean, data: T) :
    this(id, range.start, range.end, greedyLeft, greedyRight, data)
}

interface IntervalsQuery<K, out T> {
  /** Intervals that touch the closed range [from, to], ordered by start. */
  fun query(from: Long, to: Long): Sequence<Interval<K, T>>
}

/** An immutable set of intervals, kept sorted by start. */
class Intervals<K, out T> private constructor(private val items: List<Interval<K, T>>) : IntervalsQuery<K, T> {
  override fun query(from: Long, to: Long): Sequence<Interval<K, T>> =
    items.asSequence().filter { it.from <= to && it.to >= from }

  operator fun plus(other: Intervals<K, @UnsafeVariance T>): Intervals<K, T> = fromIntervals(items + other.items)

  companion object {
    fun <K, T> fromIntervals(intervals: List<Interval<K, T>>): Intervals<K, T> = Intervals(intervals.sortedBy { it.from })

    fun <K, T> empty(): Intervals<K, T> = Intervals(emptyList())
  }
}
