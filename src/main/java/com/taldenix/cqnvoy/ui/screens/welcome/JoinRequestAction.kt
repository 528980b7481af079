/*
 * Starts a join request for a friend's active convoy. It records the convoy id and friend name in
 * shared state first, then sends the request with a JoinResultCallback that clears the id if the
 * send fails.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.FriendUser

/** Action to handle joining a friend's convoy. */
internal class JoinRequestAction(
    private val friend: FriendUser,
    private val pendingRequestConvoyId: MutableState<String?>,
    private val pendingRequestFriendName: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A friend with no active convoy makes this a no-op, and both pending states stay
        // untouched.
        val convoyId = friend.activeConvoyId ?: return
        pendingRequestConvoyId.value = convoyId
        pendingRequestFriendName.value = friend.displayName
        ConvoyRepository.sendJoinRequest(
            convoyId,
            JoinResultCallback(context, pendingRequestConvoyId),
        )
    }
}
