/*
 * Lists a convoy's people in one lazy column, reading flows from ConvoyRepository and
 * ContactSyncManager. The column holds pending join requests for the leader, the members, and
 * device contacts matched to accounts. Join requests are answered through respondToJoinRequest
 * with an accept flag. Member rows come from PeopleMemberItem, built over the sorted member list
 * and the friends state, and MemberItemCard draws each one with role menus that call the
 * repository. The convoy-role menu shows only to the convoy leader, and the app-role menu only to
 * a user whose isEffectiveCreator is true.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.contacts.ContactSyncManager
import com.taldenix.cqnvoy.core.contacts.MatchedContactUser
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.domain.model.ConvoyRole
import com.taldenix.cqnvoy.ui.components.CqnvoyCard
import com.taldenix.cqnvoy.ui.components.PremiumBadge
import com.taldenix.cqnvoy.ui.components.VerifiedBadge
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowError
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowSuccess
import com.taldenix.cqnvoy.ui.theme.NowWarning
import com.taldenix.cqnvoy.ui.theme.typography

/**
 * The convoy's people: members with add-friend, the leader's join requests and member roles, and
 * contacts on Cqnvoy.
 */
@Composable
fun PeopleTab(convoy: Convoy) {
    val strings = LocalLocalization.current.strings
    val context = LocalContext.current
    val user by ConvoyRepository.currentUser.collectAsState()
    // Kept as the State object without reading its value here, and passed into the member row
    // builder.
    val friendsState = ConvoyRepository.friends.collectAsState()
    val requests by ConvoyRepository.pendingJoinRequests.collectAsState()
    val matched by ContactSyncManager.matchedContacts.collectAsState()
    val currentUserId = user?.id.orEmpty()
    // Leader first, then by join time, so the longest-standing members follow the leader.
    val members = convoy.members.values.sortedWith(compareByDescending<ConvoyMember> { it.isLeader }.thenBy { it.joinedAt })
    val memberItem = PeopleMemberItem(members, currentUserId, convoy, strings, context, friendsState)
    val matchedItem = PeopleMatchedItem(matched, strings, context)

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shown only to the convoy leader, and only while some requests are pending.
        if (convoy.leaderId == currentUserId && requests.isNotEmpty()) {
            item { Text(strings.joinRequestAlertsTitle, color = NowGray400, style = typography.labelMedium) }
            items(requests.size) { index ->
                val req = requests[index]
                CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(req.userName, color = NowAccent, style = typography.bodyLarge, modifier = Modifier.weight(1f))
                        // Decline and accept differ only in the boolean; the trailing callback
                        // does nothing here.
                        TextButton(onClick = { ConvoyRepository.respondToJoinRequest(convoy.id, req, false) {} }) {
                            Text(strings.cancelAction, color = NowError)
                        }
                        TextButton(onClick = { ConvoyRepository.respondToJoinRequest(convoy.id, req, true) {} }) {
                            Text(strings.joinAction, color = NowSuccess)
                        }
                    }
                }
            }
        }
        item { Text("${members.size} ${strings.membersCount}", color = NowGray400, style = typography.labelMedium) }
        // Members are keyed by userId and contacts by profile id, each over the same list its row
        // builder indexes.
        items(members.size, key = ItemKeyAt({ (it as ConvoyMember).userId }, members), contentType = ContentTypeAt(DefaultContentType, members)) { index ->
            memberItem(this, index)
        }
        item { Text(strings.contactsOnCqnvoy, color = NowGray400, style = typography.labelMedium) }
        items(matched.size, key = ItemKeyAt({ (it as MatchedContactUser).userProfile.id }, matched), contentType = ContentTypeAt(DefaultContentType, matched)) { index ->
            matchedItem(this, index)
        }
    }
}

/**
 * One member: name, role and badges, add-friend for others; the leader sets convoy roles and a
 * creator sets app roles.
 */
@Composable
fun MemberItemCard(
    member: ConvoyMember,
    isCurrentUser: Boolean,
    isConvoyLeader: Boolean,
    isFriend: Boolean,
    strings: Strings,
    onAddFriend: () -> Unit
) {
    val me by ConvoyRepository.currentUser.collectAsState()
    var roleMenu by remember { mutableStateOf(false) }
    var appRoleMenu by remember { mutableStateOf(false) }
    // Local copy of the app role. It is reset whenever member.role_practical changes, and it is
    // set after a successful write, so the button shows the new role before fresh member data
    // arrives.
    var appRole by remember(member.role_practical) { mutableStateOf(member.role_practical) }
    CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (isCurrentUser) "${member.displayName} (${strings.you})" else member.displayName,
                        color = NowAccent, style = typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                    )
                    // Creators get the verified badge even without is_verified, and any premium
                    // tier above zero adds the premium badge.
                    if (member.is_verified || member.isEffectiveCreator) { Spacer(Modifier.width(6.dp)); VerifiedBadge(size = 14.dp) }
                    if (member.premium_tier > 0) { Spacer(Modifier.width(4.dp)); PremiumBadge(size = 14.dp) }
                }
                Text(
                    if (member.isLeader) strings.leader else "${strings.member} • ${member.role.name}",
                    color = if (member.isLeader) NowWarning else NowGray400,
                    style = typography.bodySmall
                )
            }
            // Shown only to the convoy leader and never on the leader's own row. LEADER is
            // filtered out of the choices, so this menu cannot assign it.
            if (isConvoyLeader && !member.isLeader) {
                TextButton(onClick = { roleMenu = true }) { Text(member.role.name, color = NowAccent) }
                DropdownMenu(expanded = roleMenu, onDismissRequest = { roleMenu = false }) {
                    ConvoyRole.entries.filter { it != ConvoyRole.LEADER }.forEach { role ->
                        DropdownMenuItem(text = { Text(role.name) }, onClick = {
                            roleMenu = false
                            ConvoyRepository.assignMemberRole(member.userId, role)
                        })
                    }
                }
            }
            // me is the signed-in user, not this member; a creator can change anyone's app role
            // except their own.
            if (me?.isEffectiveCreator == true && !isCurrentUser) {
                TextButton(onClick = { appRoleMenu = true }) { Text(appRole, color = NowGray400) }
                DropdownMenu(expanded = appRoleMenu, onDismissRequest = { appRoleMenu = false }) {
                    // The three role strings are sent as written, and the label changes only when
                    // the callback reports success.
                    listOf("USER", "MODERATOR", "CREATOR").forEach { role ->
                        DropdownMenuItem(text = { Text(role) }, onClick = {
                            appRoleMenu = false
                            ConvoyRepository.setUserRoleInDatabase(member.userId, role) { ok -> if (ok) appRole = role }
                        })
                    }
                }
            }
            // A user's own row has no friend control.
            if (!isCurrentUser) {
                if (isFriend) Text(strings.friendStatus, color = NowSuccess, style = typography.labelMedium)
                else TextButton(onClick = onAddFriend) { Text(strings.addFriendAction, color = NowAccent) }
            }
        }
    }
}
