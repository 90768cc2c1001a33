/*
 * A per-item function that ignores its argument and always returns null.
 */
package com.peldevo.launcher

internal object DefaultNullItem : (Any?) -> Nothing? { override fun invoke(idx: Any?): Nothing? = null }
