package com.taldenix.cqnvoy.ui.screens.welcome

/** Lambda bridge for item keys in [androidx.compose.foundation.lazy.LazyListScope.items]. */
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
