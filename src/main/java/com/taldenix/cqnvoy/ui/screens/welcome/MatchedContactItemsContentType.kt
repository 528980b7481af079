/*
 * Adapts a per-item content-type function to the index-based form a lazy list takes.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import com.taldenix.cqnvoy.core.contacts.MatchedContactUser

class MatchedContactItemsContentType(
    private val contentType: ((MatchedContactUser) -> Any?),
    private val items: List<MatchedContactUser>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
