/*
 * Forwards the "status" child of every snapshot update to the callback, substituting "PENDING"
 * when it is absent; cancellation reports nothing.
 */
package com.taldenix.cqnvoy.data.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class JoinRequestStatusListener(
    private val onStatusChanged: (String) -> Unit
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val status = snapshot.child("status").getValue(String::class.java) ?: "PENDING"
        onStatusChanged(status)
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
