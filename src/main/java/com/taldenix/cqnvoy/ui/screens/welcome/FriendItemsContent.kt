/*
 * Renders one friend card per lazy-list index, marking it pending when its convoy matches the
 * shared pending-request state and passing remembered send and cancel actions.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taldenix.cqnvoy.domain.model.FriendUser

class FriendItemsContent(
    private val items: List<FriendUser>,
    private val context: Context,
    private val pendingRequestConvoyIdState: MutableState<String?>,
    private val pendingRequestFriendNameState: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Pending only when the stored convoy id equals this friend's activeConvoyId.
        val isPendingRequest = pendingRequestConvoyIdState.value == user.activeConvoyId
        // Keyed on user and context, so the same action survives recomposition until either
        // changes.
        val onSendRequest = androidx.compose.runtime.remember(user, context) {
            JoinRequestAction(user, pendingRequestConvoyIdState, pendingRequestFriendNameState, context)
        }
        // Needs no context, so only user is a key.
        val onCancelRequest = androidx.compose.runtime.remember(user) {
            CancelJoinRequestAction(user, pendingRequestConvoyIdState)
        }
        FriendItemCard(
            user = user,
            isPendingRequest = isPendingRequest,
            onSendRequest = onSendRequest,
            onCancelRequest = onCancelRequest
        )
    }
}
