package com.taldenix.cqnvoy.ui.screens.tabs

/**
 * Gives every item a null content type.
 */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
