/*
 * Keeps ConvoyRepository._activeConvoy in step with one convoy node. A deleted node, an ended
 * flag, an unparsable snapshot, or a convoy that no longer lists the current user as member or
 * leader clears local convoy state instead.
 */
package com.taldenix.cqnvoy.data.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class ConvoyListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (!snapshot.exists()) {
            ConvoyRepository.cleanUpEndedConvoyLocally()
            return
        }

        val isEnded = snapshot.child("isEnded").getValue(Boolean::class.java) ?: false
        if (isEnded) {
            ConvoyRepository.cleanUpEndedConvoyLocally()
            return
        }

        val convoy = ConvoyRepository.parseConvoy(snapshot)
        if (convoy != null) {
            // The user id comes from the cached profile when it is non-blank, and otherwise from
            // the signed-in auth user. If both are blank, the membership check below is skipped
            // and the convoy is published.
            val currentUserId = ConvoyRepository._currentUser.value?.id?.takeIf { it.isNotBlank() } ?: ConvoyRepository.auth.currentUser?.uid.orEmpty()
            if (currentUserId.isNotBlank() && !convoy.members.containsKey(currentUserId) && convoy.leaderId != currentUserId) {
                ConvoyRepository.cleanUpEndedConvoyLocally()
                return
            }

            ConvoyRepository._activeConvoy.value = convoy
        } else {
            ConvoyRepository.cleanUpEndedConvoyLocally()
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
