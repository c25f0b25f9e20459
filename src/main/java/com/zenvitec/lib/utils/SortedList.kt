/*
 * Every insertion path (add, add at an index, set) goes through upperBound, a binary search over
 * the inner ArrayList, so the order holds without ever sorting. find uses the same search; removal
 * by index goes straight to the inner list.
 */
package com.zenvitec.lib.utils

/**
 * ArrayList kept in comparator order: add inserts at the sorted position (after equal elements,
 * so insertion order is kept among them). Without allowDuplicate, an element comparing equal to one
 * already present is not added.
 */
class SortedList<T>(
  initialCapacity: Int,
  private val comparator: (T, T) -> Int,
  private val allowDuplicate: Boolean
) : AbstractMutableList<T>() {

  private val list = ArrayList<T>(initialCapacity)

  override val size: Int
    get() = list.size

  override fun get(index: Int): T = list[index]

  /**
   * Index of the first element greater than e (binary search).
   */
  private fun upperBound(e: T): Int {
    var lo = 0
    var hi = list.size
    while (lo < hi) {
      // ushr 1 halves correctly even when lo + hi overflows Int, which (lo + hi) / 2 would not.
      val mid = (lo + hi) ushr 1
      // Example: in [1, 3, 3, 5] searching 3 ends at 3, just past the last 3; searching 0 gives 0
      // and 9 gives 4.
      if (comparator(list[mid], e) <= 0) lo = mid + 1 else hi = mid
    }
    return lo
  }

  override fun add(element: T): Boolean {
    val pos = upperBound(element)
    // The element at pos - 1 is the last one not greater than element, so it is the only possible
    // equal one.
    if (!allowDuplicate && pos > 0 && comparator(list[pos - 1], element) == 0) {
      return false
    }
    list.add(pos, element)
    return true
  }

  /**
   * The index is ignored: the element always goes to its sorted position.
   */
  override fun add(index: Int, element: T) {
    add(element)
  }

  override fun removeAt(index: Int): T = list.removeAt(index)

  /**
   * Replacing would break the order, so the old element is removed and the new one inserted where
   * it belongs.
   */
  override fun set(index: Int, element: T): T {
    val old = list.removeAt(index)
    // The new element can land at a different index than the old one had.
    add(element)
    return old
  }

  /**
   * Index of an element comparing equal to e, or -1.
   */
  fun find(e: T): Int {
    // upperBound passes all equal elements, so with duplicates this returns the last of them.
    val pos = upperBound(e) - 1
    return if (pos >= 0 && comparator(list[pos], e) == 0) pos else -1
  }
}
