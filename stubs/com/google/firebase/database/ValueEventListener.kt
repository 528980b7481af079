// Stand-in for Firebase Realtime Database (not served, and a server): value listener and its error.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String, val code: Int = -1)
