/*
 * Maps a list index to the key of the item at that index.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

internal class ItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<*>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
