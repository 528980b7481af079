/*
 * Mirrors the friends node into ConvoyRepository._friends and then enriches each entry. The plain
 * list is published at once. A single read per friend of their users record later replaces that
 * friend's entry with active convoy, creator, verified and premium values. Each enrichment maps
 * over the list as it stands when its own callback runs, so results from earlier reads are kept. A
 * friend dropped from the list in the meantime is not re-added.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.FriendUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class FriendsListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val friendsList = snapshot.children.mapNotNull { it.getValue(FriendUser::class.java) }
        ConvoyRepository._friends.value = friendsList

        // Read each friend's user profile once to fill in activeConvoyId, creator, verified and premium fields
        friendsList.forEach { f ->
            ConvoyRepository.db.getReference("users").child(f.userId).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(userSnap: DataSnapshot) {
                    val activeId = userSnap.child("activeConvoyId").getValue(String::class.java)
                    val activeName = userSnap.child("activeConvoyName").getValue(String::class.java)
                    // Untyped getValue returns whatever type is stored. The snake_case key is
                    // tried first, and the camelCase key only when it is absent.
                    val isCreatorVal = userSnap.child("is_creator").getValue()
                        ?: userSnap.child("isCreator").getValue()
                    
                    // For example, true, "Creator", "TRUE" and the number 1 all count as creator.
                    // So does a role of "creator" in any letter case, even when the flag says
                    // false.
                    val isCreator = when (isCreatorVal) {
                        is Boolean -> isCreatorVal
                        is String -> isCreatorVal.equals("true", true) || isCreatorVal.equals("creator", true)
                        is Number -> isCreatorVal.toInt() == 1
                        else -> false
                    } || (userSnap.child("role").getValue(String::class.java)?.equals("CREATOR", true) == true)

                    // Without an explicit verified flag, creators count as verified.
                    val isVerified = userSnap.child("is_verified").getValue(Boolean::class.java)
                        ?: userSnap.child("isVerified").getValue(Boolean::class.java)
                        ?: isCreator

                    // A missing tier keeps the value already on the friend record.
                    val premiumTier = userSnap.child("premium_tier").getValue(Int::class.java)
                        ?: userSnap.child("premiumTier").getValue(Int::class.java)
                        ?: f.premiumTier

                    val updatedFriends = ConvoyRepository._friends.value.map {
                        if (it.userId == f.userId) {
                            it.copy(
                                activeConvoyId = activeId,
                                activeConvoyName = activeName,
                                isCreator = isCreator,
                                isVerified = isVerified,
                                premiumTier = premiumTier
                            )
                        } else it
                    }
                    ConvoyRepository._friends.value = updatedFriends
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
