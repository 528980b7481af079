package com.taldenix.cqnvoy.ui.screens.tabs

// Maps an item index to the content type of the item at that index.
class ChatTabItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Fractional numbers are truncated toward zero by toInt before lookup.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(i: Int): Any? = contentType(items[i])
}
