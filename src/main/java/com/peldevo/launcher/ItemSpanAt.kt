/*
 * Adapts a per-item span function to the index-based form that lazy grids call, passing the scope
 * through; for example, idx 2 yields span(scope, items[2]).
 */
package com.peldevo.launcher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Any>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(scope, items[idx]) }
