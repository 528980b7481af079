package com.taldenix.cqnvoy.ui.screens.tabs

/**
 * Returns null for every item, so the lazy list falls back to position-based keys.
 */
internal object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
