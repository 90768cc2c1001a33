/*
 * Turns a per-item key function into the index-based form; idx must lie within items.
 */
package com.peldevo.launcher

internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(idx: Int): Any = key(items[idx]) }
