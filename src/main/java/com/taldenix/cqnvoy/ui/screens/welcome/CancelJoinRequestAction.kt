/*
 * Cancels the join request for the friend's active convoy and clears the shared pending convoy id,
 * so the UI no longer treats a request as pending.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import androidx.compose.runtime.MutableState

import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.FriendUser

/** Action to cancel a pending join request. */
internal class CancelJoinRequestAction(
    private val friend: FriendUser,
    private val pendingRequestConvoyId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no active convoy id, nothing is cancelled and the pending state is left unchanged.
        val convoyId = friend.activeConvoyId ?: return
        ConvoyRepository.cancelJoinRequest(
            convoyId,
        )
        pendingRequestConvoyId.value = null
    }
}
