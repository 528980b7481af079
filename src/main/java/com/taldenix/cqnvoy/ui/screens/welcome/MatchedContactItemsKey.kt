/*
 * Adapts a per-item key function to the index-based key form a lazy list takes.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import com.taldenix.cqnvoy.core.contacts.MatchedContactUser

class MatchedContactItemsKey(
    private val key: ((MatchedContactUser) -> Any),
    private val items: List<MatchedContactUser>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
