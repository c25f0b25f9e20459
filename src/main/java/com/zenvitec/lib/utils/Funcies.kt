/*
 * Keeps callbacks in a LinkedHashMap keyed by name, so insertion order is the call order and each
 * name maps to one callback. invoke_ calls all of them; subclasses use invokeWithPredicate_ to
 * stop at the first result that satisfies a condition.
 */
package com.zenvitec.lib.utils

/**
 * Named set of callbacks invoked together. Names are unique: adding under a used name replaces the
 * earlier callback. Callbacks run in the order they were added.
 */
abstract class Funcies<R> : IFuncy<Unit> {
  private val funcies = LinkedHashMap<String, IFuncy<R>>()

  val size: Int
    get() = funcies.size

  fun add(name: String, funcy: IFuncy<R>) {
    funcies[name] = funcy
  }

  fun remove(name: String) {
    funcies.remove(name)
  }

  /**
   * Removes every entry whose callback matches f (see IFuncy.compare).
   */
  fun removeFunc(f: Any) {
    // Every entry whose callback compares equal is removed, not only the first; an argument
    // matching nothing leaves the set unchanged.
    val names = funcies.filter { it.value.compare(f) }.keys.toList()
    for (n in names) {
      funcies.remove(n)
    }
  }

  fun clear() {
    funcies.clear()
  }

  fun contains(name: String): Boolean = funcies.containsKey(name)

  /**
   * A Funcies matches only itself, so a nested set can be removed from an outer one with
   * removeFunc(nestedSet).
   */
  override fun compare(other: Any?): Boolean = other === this

  /**
   * Calls every callback with args. The set is copied first, so a callback may add or remove
   * entries.
   */
  override fun invoke_(vararg args: Any?) {
    for (f in funcies.values.toList()) {
      f.invoke_(*args)
    }
  }

  /**
   * Calls the callbacks in order until predicate accepts a result.
   */
  protected fun invokeWithPredicate_(predicate: (R) -> Boolean, vararg args: Any?) {
    for (f in funcies.values.toList()) {
      // Example: with callbacks a, b, c and a predicate true for b's result, a and b run and c is
      // skipped; if no result is accepted, all run.
      if (predicate(f.invoke_(*args))) {
        break
      }
    }
  }
}
