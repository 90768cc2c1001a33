package com.peldevo.launcher

/** A parsed config reply: its version, its cards, and whether the server answered not_modified. */
data class ConfigResult(val version: Int, val cards: List<Card>, val notModified: Boolean)
