/*
 * Publishes the convoy's join requests to ConvoyRepository._pendingJoinRequests, keeping only
 * those whose status is exactly "PENDING". The whole list is replaced on each change.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.JoinRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class JoinRequestsListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val requests = snapshot.children.mapNotNull { it.getValue(JoinRequest::class.java) }
            .filter { it.status == "PENDING" }
        ConvoyRepository._pendingJoinRequests.value = requests
    }
    override fun onCancelled(error: DatabaseError) {}
}
