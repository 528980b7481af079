/*
 * Returns null for every item, so all items share one content type.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
