/*
 * Builds the home screen as a single LazyColumn whose sections depend on state: sign-in buttons
 * when there is no user, a resume card when a convoy is active, convoy and trip actions always,
 * and for a signed-in user an add-friend field, the friend list and matched contacts. It observes
 * several ConvoyRepository flows and ContactSyncManager.matchedContacts. The pending join-request
 * id and friend name are held as State objects that go both to the friend item content and to the
 * join-status effect that clears the id. FriendItemCard draws one friend, with a join or cancel
 * button when that friend is in a convoy.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.contacts.ContactSyncManager
import com.taldenix.cqnvoy.core.contacts.MatchedContactUser
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.FriendUser
import com.taldenix.cqnvoy.ui.components.CqnvoyButton
import com.taldenix.cqnvoy.ui.components.CqnvoyCard
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowSuccess
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.Archive
import compose.icons.tablericons.At
import compose.icons.tablericons.Login
import compose.icons.tablericons.PlayerPlay
import compose.icons.tablericons.Plus
import compose.icons.tablericons.Route
import compose.icons.tablericons.Settings
import compose.icons.tablericons.UserPlus
import compose.icons.tablericons.Users
import kotlinx.coroutines.launch

/**
 * The app's first screen: the way into convoys, trips, settings and the account, and the user's
 * friends and contacts on Cqnvoy.
 */
@Composable
fun ConvoyWelcomeScreen(
    activeConvoy: Convoy?,
    onNavigateToCreate: () -> Unit,
    onNavigateToJoin: () -> Unit,
    onResumeConvoy: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToReplay: () -> Unit,
    onNavigateToArchive: () -> Unit,
    onNavigateToAuthRegister: () -> Unit,
    onNavigateToAuthLogin: () -> Unit
) {
    val strings = LocalLocalization.current.strings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by ConvoyRepository.currentUser.collectAsState()
    val friends by ConvoyRepository.friends.collectAsState()
    val lastTrip by ConvoyRepository.lastCompletedTrip.collectAsState()
    val matchedContacts by ContactSyncManager.matchedContacts.collectAsState()
    // Kept as State objects rather than delegated values, so the same holders can be passed to
    // FriendItemsContent and also cleared by the join-status effect.
    val pendingRequestConvoyId = remember { mutableStateOf<String?>(null) }
    val pendingRequestFriendName = remember { mutableStateOf<String?>(null) }
    var friendUsername by remember { mutableStateOf("") }
    var addFriendMessage by remember { mutableStateOf<String?>(null) }
    // The settings icon starts at 0 degrees of rotation and a scale of 1; the tap animation drives
    // both values.
    val settingsRotation = remember { Animatable(0f) }
    val settingsScale = remember { Animatable(1f) }

    // A request the leader has answered is no longer pending here.
    val joinStatus by ConvoyRepository.joinRequestStatus.collectAsState()
    // Runs again on every status change. Null and "PENDING" leave the request in place; any other
    // value clears only the convoy id, not the friend name.
    LaunchedEffect(joinStatus) {
        if (joinStatus != null && joinStatus != "PENDING") pendingRequestConvoyId.value = null
    }

    // Only a granted answer starts a sync; a denial does nothing.
    val contactsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) ContactSyncManager.syncAndMatchContacts(context)
    }
    // Contacts already allowed are matched when the screen shows.
    DisposableEffect(user?.id) {
        // Keyed on the user id, so it runs again on sign-in or when the account changes. A sync
        // starts only for a signed-in user when updatePermissionState returns true.
        if (user != null && ContactSyncManager.updatePermissionState(context)) ContactSyncManager.syncAndMatchContacts(context)
        NoopDisposableEffect()
    }

    // Built once per composition outside the LazyColumn; the items blocks below call them with an
    // index.
    val friendItems = FriendItemsContent(friends, context, pendingRequestConvoyId, pendingRequestFriendName)
    val contactItems = MatchedContactItemsContent(matchedContacts, strings, context)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(NowBlack).statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(strings.appName, color = NowAccent, style = typography.displaySmall.copy(fontWeight = FontWeight.Black))
                    // Shows the username when signed in, and the login subtitle otherwise.
                    Text(
                        user?.let { "${strings.welcome} @${it.username}" } ?: strings.loginSubtitle,
                        color = NowGray400,
                        style = typography.bodyMedium
                    )
                }
                // Navigation waits until animate returns, so the icon finishes its animation
                // before settings opens.
                IconButton(onClick = {
                    scope.launch {
                        WelcomeIconAnimator(settingsRotation, settingsScale).animate(this)
                        onNavigateToSettings()
                    }
                }) {
                    // Reads the Animatable values directly, so the icon redraws on each animation
                    // frame.
                    Icon(
                        TablerIcons.Settings, contentDescription = strings.settingsTitle, tint = NowAccent,
                        modifier = Modifier.rotate(settingsRotation.value).scale(settingsScale.value)
                    )
                }
            }
        }
        // The register and login buttons appear only while no user is signed in.
        if (user == null) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CqnvoyButton(strings.register, onNavigateToAuthRegister, modifier = Modifier.weight(1f), icon = TablerIcons.UserPlus)
                    CqnvoyButton(strings.login, onNavigateToAuthLogin, modifier = Modifier.weight(1f), icon = TablerIcons.Login, isPrimary = true)
                }
            }
        }
        if (activeConvoy != null) {
            item {
                CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(strings.activeTracking, color = NowSuccess, style = typography.labelMedium)
                    Text(activeConvoy.name, color = NowAccent, style = typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    Text(activeConvoy.code, color = NowGray400, style = typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    CqnvoyButton(strings.convoySession, onResumeConvoy, icon = TablerIcons.PlayerPlay)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                CqnvoyButton(strings.createConvoy, onNavigateToCreate, icon = TablerIcons.Plus)
                CqnvoyButton(strings.joinConvoy, onNavigateToJoin, icon = TablerIcons.Users, isPrimary = true)
                // The replay button appears only when a completed trip exists; the archive button
                // is always shown.
                if (lastTrip != null) {
                    CqnvoyButton(strings.lastConvoyTelemetry, onNavigateToReplay, icon = TablerIcons.Route, isPrimary = true)
                }
                CqnvoyButton(strings.tripMemoryArchive, onNavigateToArchive, icon = TablerIcons.Archive, isPrimary = true)
            }
        }
        // The friend and contact sections exist only for a signed-in user.
        if (user != null) {
            item {
                Text(strings.friendStatus, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Typing clears the last add-friend message, so an old result never sits next
                    // to a new name.
                    CqnvoyTextField(
                        value = friendUsername,
                        onValueChange = { friendUsername = it; addFriendMessage = null },
                        placeholder = strings.username,
                        leadingIcon = TablerIcons.At,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Sends whatever has been typed; the button has no enabled check. A success
                    // clears the field, and the returned message is shown in either case.
                    TextButton(onClick = {
                        ConvoyRepository.addFriendByUsername(friendUsername) { success, message ->
                            addFriendMessage = message
                            if (success) friendUsername = ""
                        }
                    }) { Text(strings.addFriendAction, color = NowAccent) }
                }
                addFriendMessage?.let { Text(it, color = NowGray400, style = typography.bodySmall) }
            }
            // Keys carry a "friend:" prefix so they cannot clash with the "contact:" keys in the
            // same list; LazyColumn fails on duplicate keys.
            items(friends.size, key = ItemKeyLambda({ "friend:" + (it as FriendUser).userId }, friends), contentType = ItemContentTypeLambda(NullItemType, friends)) { index ->
                friendItems(this, index)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(strings.contactsOnCqnvoy, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
                    // The permission is requested on every tap. If it is already granted, the
                    // system answers granted without a dialog and the sync runs again.
                    TextButton(onClick = { contactsPermission.launch(Manifest.permission.READ_CONTACTS) }) {
                        Text(strings.syncContacts, color = NowAccent)
                    }
                }
                // The empty notice sits inside the header item, so it appears only while the
                // matched list has no entries.
                if (matchedContacts.isEmpty()) Text(strings.noContactsFound, color = NowGray400, style = typography.bodySmall)
            }
            // Contacts are keyed by their profile id behind the "contact:" prefix.
            items(
                matchedContacts.size,
                key = MatchedContactItemsKey({ "contact:" + it.userProfile.id }, matchedContacts),
                contentType = MatchedContactItemsContentType({ DefaultItemContentType(it) }, matchedContacts)
            ) { index ->
                contactItems(this, index)
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** A friend, and when they are in a convoy, the request to join it or its cancel. */
@Composable
fun FriendItemCard(user: FriendUser, isPendingRequest: Boolean, onSendRequest: () -> Unit, onCancelRequest: () -> Unit) {
    val strings = LocalLocalization.current.strings
    CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the username when the display name is blank.
                Text(user.displayName.ifBlank { user.username }, color = NowAccent, style = typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                // Adds the convoy label only when activeConvoyName is present.
                Text(
                    user.activeConvoyName?.let { "@${user.username} • ${strings.inConvoyLabel} $it" } ?: "@${user.username}",
                    color = NowGray400,
                    style = typography.bodySmall
                )
            }
            // Buttons depend on activeConvoyId, not on the convoy name, so a friend with an id but
            // no name still gets a button without the in-convoy text.
            if (user.activeConvoyId != null) {
                // Pending state switches the button between cancel and join; the card keeps no
                // state of its own.
                if (isPendingRequest) {
                    TextButton(onClick = onCancelRequest) { Text(strings.cancelAction, color = NowGray400) }
                } else {
                    TextButton(onClick = onSendRequest) { Text(strings.joinAction, color = NowAccent) }
                }
            }
        }
    }
}
