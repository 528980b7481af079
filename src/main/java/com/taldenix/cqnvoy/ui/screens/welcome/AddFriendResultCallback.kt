/*
 * Shows a short toast naming the matched contact when a friendship request reports success; a
 * false result gives no feedback. RequestFriendshipAction passes it as the completion callback.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.content.Context
import android.widget.Toast

import com.taldenix.cqnvoy.core.contacts.MatchedContactUser

/** Callback for adding a friend from contacts. */
internal class AddFriendResultCallback(
    private val context: Context,
    private val matched: MatchedContactUser,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            Toast.makeText(context, "Added ${matched.contactName} as friend!", Toast.LENGTH_SHORT).show()
        }
    }
}
