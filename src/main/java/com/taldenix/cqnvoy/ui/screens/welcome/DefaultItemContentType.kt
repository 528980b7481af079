package com.taldenix.cqnvoy.ui.screens.welcome

/**
 * Default content type for items in [androidx.compose.foundation.lazy.LazyListScope.items] when none provided.
 */
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
