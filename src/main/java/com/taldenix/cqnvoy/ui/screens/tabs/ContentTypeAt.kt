/*
 * Turns a per-item content-type function into a per-index one by looking up items[index].
 */
package com.taldenix.cqnvoy.ui.screens.tabs

internal class ContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = (contentType.invoke(items[index]))
}
