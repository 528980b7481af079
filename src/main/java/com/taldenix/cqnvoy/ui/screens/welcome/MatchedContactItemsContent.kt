/*
 * Renders one matched-contact card per lazy-list index, handing it the strings and a remembered
 * friendship-request action for that contact.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.taldenix.cqnvoy.core.contacts.MatchedContactUser
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.ui.screens.tabs.MatchedContactCard

class MatchedContactItemsContent(
    private val items: List<MatchedContactUser>,
    private val strings: Strings,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items.
        val user = items[index]
        // Remembered per user and context so recomposition reuses the action instead of allocating
        // a new one.
        val onInviteAction = androidx.compose.runtime.remember(user, context) {
            RequestFriendshipAction(user, context)
        }
        MatchedContactCard(
            user = user,
            strings = strings,
            onRequestFriendship = onInviteAction
        )
    }
}
