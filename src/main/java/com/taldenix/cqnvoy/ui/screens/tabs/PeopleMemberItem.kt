/*
 * Renders one convoy member card, picked by index, and works out whether that member is a friend
 * and whether they are the current user. To add a friend, it builds a FriendUser from the member's
 * fields plus this convoy's id and name, passes it to ConvoyRepository.addFriend, and shows a
 * toast for both success and failure.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.domain.model.FriendUser

internal class PeopleMemberItem(private val items: List<ConvoyMember>, private val currentUserId: String, private val convoy: Convoy, private val strings: Strings, private val context: Context, private val friends: State<List<FriendUser>>) {
    @Composable
    operator fun invoke(
    scope: LazyItemScope,
    index: Int
    ) {
        val member = items[index]
        // Reading friends.value during composition makes the row recompose when that State
        // changes; the check scans the friends list by userId.
        val isFriend = friends.value.any { it.userId == member.userId }
        val isCurrentUser = member.userId == currentUserId
        // Has the same value for every row: it tells whether the viewer leads the convoy, not
        // whether this member does.
        val isConvoyLeader = convoy.leaderId == currentUserId
        MemberItemCard(member = member, isCurrentUser = isCurrentUser, isConvoyLeader = isConvoyLeader, isFriend = isFriend, strings = strings, onAddFriend = {
            val friendUser = FriendUser(userId = member.userId, displayName = member.displayName, username = member.username, avatarUrl = member.avatarUrl, activeConvoyId = convoy.id, activeConvoyName = convoy.name)
            ConvoyRepository.addFriend(friendUser) { success ->
                Toast.makeText(
                    context,
                    if (success) "Added ${member.displayName} as friend!" else "Could not add ${member.displayName} as friend",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }
}
