package com.taldenix.cqnvoy.ui.screens.tabs

/**
 * Maps an index to its item's key, as ItemKeyAt does. An out-of-range index throws.
 */
internal class ItemKeyAt2(private val key: Function1<Any?, Any>, private val items: List<*>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
