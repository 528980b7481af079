/*
 * Adds a friend from a username. The snapshot it receives is read for a matching user profile. If
 * none is found, it falls back to a two-step lookup: first it maps the lowercased username to an
 * e-mail under the usernames node, then it queries users by that e-mail. Either path builds a
 * FriendUser and hands it to ConvoyRepository.addFriend. Each outcome (success, not found or a
 * cancelled read) ends in an onResult call with a flag and a message.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.FriendUser
import com.taldenix.cqnvoy.domain.model.UserProfile
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class AddFriendByUsernameListener(
    private val cleanUsername: String,
    private val onResult: (Boolean, String) -> Unit
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Only the first child is used. An empty snapshot, or a child that doesn't map to
        // UserProfile, leaves profile null and sends control to the fallback below.
        val snapChild = snapshot.children.firstOrNull()

        val profile = snapChild?.getValue(UserProfile::class.java)
        if (profile != null) {
            // A blank stored id falls back to the child key, and to an empty string if that is
            // missing too.
            val userId = if (profile.id.isNullOrBlank()) snapChild?.key ?: "" else profile.id
            // For example, firstName "Ana" with lastName "" gives "Ana " trimmed to "Ana"; a blank
            // first name uses the username instead.
            val displayName = if (!profile.firstName.isNullOrBlank()) {
                "${profile.firstName} ${profile.lastName}".trim()
            } else {
                profile.username
            }
            val friendUser = FriendUser(
                userId = userId,
                displayName = displayName,
                username = profile.username,
                email = profile.email,
                avatarUrl = profile.avatarUrl
            )
            
            // The value addFriend passes back is ignored, so onResult reports success whenever
            // addFriend invokes its callback.
            ConvoyRepository.addFriend(friendUser) { _ ->
                onResult(true, "Added ${friendUser.displayName} as friend!")
            }
            // Returning here keeps the fallback lookup from also running and calling onResult a
            // second time.
            return
        }

        // Fallback: look up the username in the /usernames/ node, then find the user by e-mail
        ConvoyRepository.db.getReference("usernames").child(cleanUsername.lowercase())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(uSnap: DataSnapshot) {
                    // A missing or non-string entry gives null, which reports the user as not
                    // found.
                    val userEmail = uSnap.getValue(String::class.java)
                    if (userEmail != null) {
                        ConvoyRepository.db.getReference("users").orderByChild("email").equalTo(userEmail)
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(byEmailSnap: DataSnapshot) {
                                    val emailProfile = byEmailSnap.children.firstOrNull()?.getValue(UserProfile::class.java)
                                    if (emailProfile != null) {
                                        // Uses the same id and display-name rules as the direct
                                        // path, taken from the first user whose email equals the
                                        // stored address.
                                        val userId = if (emailProfile.id.isNullOrBlank()) byEmailSnap.children.first().key ?: "" else emailProfile.id!!
                                        val displayName = if (!emailProfile.firstName.isNullOrBlank()) {
                                            "${emailProfile.firstName} ${emailProfile.lastName}".trim()
                                        } else {
                                            emailProfile.username
                                        }
                                        val friendUser = FriendUser(
                                            userId = userId,
                                            displayName = displayName,
                                            username = emailProfile.username,
                                            email = emailProfile.email,
                                            avatarUrl = emailProfile.avatarUrl
                                        )
                                        
                                        ConvoyRepository.addFriend(friendUser) { _ ->
                                            onResult(true, "Added ${friendUser.displayName} as friend!")
                                        }
                                    } else {
                                        onResult(false, "User @$cleanUsername not found")
                                    }
                                }
                                override fun onCancelled(error: DatabaseError) {
                                    onResult(false, error.message)
                                }
                            })
                    } else {
                        onResult(false, "User @$cleanUsername not found")
                    }
                }
                override fun onCancelled(error: DatabaseError) {
                    onResult(false, error.message)
                }
            })
    }

    override fun onCancelled(error: DatabaseError) {
        onResult(false, error.message)
    }
}
