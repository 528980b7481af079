package com.taldenix.cqnvoy.ui.screens.tabs

object ChatTabItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
