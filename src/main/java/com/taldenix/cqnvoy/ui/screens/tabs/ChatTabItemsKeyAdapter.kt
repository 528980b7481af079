package com.taldenix.cqnvoy.ui.screens.tabs

// Maps an item index to the key of the item at that index.
class ChatTabItemsKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index must be a non-null Number within items' bounds, otherwise this throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(i: Int): Any? = key(items[i])
}
