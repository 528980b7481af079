/*
 * Asks ContactSyncManager to send a friendship request for a matched contact, passing an
 * AddFriendResultCallback so that success is confirmed with a toast.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.content.Context

import com.taldenix.cqnvoy.core.contacts.ContactSyncManager
import com.taldenix.cqnvoy.core.contacts.MatchedContactUser

/** Action to request friendship from a contact. */
internal class RequestFriendshipAction(
    private val matched: MatchedContactUser,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        ContactSyncManager.requestFriendship(
            matched,
            AddFriendResultCallback(context, matched),
        )
    }
}
