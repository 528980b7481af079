/*
 * Renders one matched contact as a card, picked by index. When the card's friendship request
 * fires, it calls ContactSyncManager.requestFriendship and shows a short toast only if the
 * callback reports success.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.taldenix.cqnvoy.core.contacts.ContactSyncManager
import com.taldenix.cqnvoy.core.contacts.MatchedContactUser
import com.taldenix.cqnvoy.core.localization.Strings

internal class PeopleMatchedItem(private val items: List<MatchedContactUser>, private val strings: Strings, private val context: Context) {
    @Composable
    operator fun invoke(
    scope: LazyItemScope,
    index: Int
    ) {
        // Throws if index is outside items, so the caller must pass indexes of this same list.
        val user = items[index]
        MatchedContactCard(user = user, strings = strings, onRequestFriendship = {
            ContactSyncManager.requestFriendship(user) { success ->
                if (success) {
                    Toast.makeText(
                        context,
                        "Added ${user.contactName} as friend!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }
}
