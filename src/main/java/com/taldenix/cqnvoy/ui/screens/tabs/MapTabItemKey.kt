/*
 * Turns a per-item key lambda into an index-based key lookup.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

internal class MapTabItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
