package com.taldenix.cqnvoy.ui.screens.welcome

/** Lambda bridge for item content types in [androidx.compose.foundation.lazy.LazyListScope.items]. */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
