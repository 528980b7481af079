/*
 * Draws one device contact who matched an app account. The row shows the contact's name, with a
 * verified badge when the matched profile is verified, and the profile's username. It ends with
 * either a friend label or an add-friend button that calls onRequestFriendship.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.contacts.MatchedContactUser
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.ui.components.CqnvoyCard
import com.taldenix.cqnvoy.ui.components.VerifiedBadge
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowSuccess
import com.taldenix.cqnvoy.ui.theme.typography

/** A device contact who uses Cqnvoy, with add-friend unless they are a friend already. */
@Composable
fun MatchedContactCard(user: MatchedContactUser, strings: Strings, onRequestFriendship: () -> Unit) {
    CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(user.contactName, color = NowAccent, style = typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                    if (user.userProfile.isVerified) {
                        Spacer(Modifier.width(6.dp))
                        VerifiedBadge(size = 14.dp)
                    }
                }
                // The name above comes from the device contact, while the handle comes from the
                // matched profile, so the two can differ.
                Text("@${user.userProfile.username} • ${strings.inContactsLabel}", color = NowGray400, style = typography.bodySmall)
            }
            // The card keeps no state of its own. After a request, the button stays until the
            // caller passes a user whose isAlreadyFriend is true.
            if (user.isAlreadyFriend) {
                Text(strings.friendStatus, color = NowSuccess, style = typography.labelMedium)
            } else {
                TextButton(onClick = onRequestFriendship) { Text(strings.addFriendAction, color = NowAccent) }
            }
        }
    }
}
