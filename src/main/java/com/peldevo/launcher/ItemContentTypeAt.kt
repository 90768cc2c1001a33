/*
 * Adapts a per-item content-type function to lookup by index; idx must be in range.
 */
package com.peldevo.launcher

internal class ItemContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(idx: Int): Any = contentType(items[idx]) }
