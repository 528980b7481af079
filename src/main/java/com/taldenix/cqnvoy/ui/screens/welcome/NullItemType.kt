package com.taldenix.cqnvoy.ui.screens.welcome

// Default content type for list items: every item maps to null.
object NullItemType : ((Any?) -> Any?) {
    /**
     * One shared type lets any row's composition be reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
