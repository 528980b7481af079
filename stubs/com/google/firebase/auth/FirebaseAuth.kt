// Stand-in for Firebase Auth (a sign-in service that cannot be reached here): accounts live in
// this process only. Sign-in fails on an unknown e-mail or a wrong password.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    /**
     * currentUser lives only in this process here, so it is null after a restart, whereas Firebase
     * Auth restores the signed-in user across launches.
     */
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        return when {
            !key.contains("@") -> Tasks.forException(FirebaseAuthException("The email address is badly formatted."))
            password.length < 6 -> Tasks.forException(FirebaseAuthException("The password must be at least 6 characters."))
            accounts.containsKey(key) -> Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
            else -> {
                val user = FirebaseUser(uid = UUID.randomUUID().toString().replace("-", "").take(28), email = key)
                accounts[key] = Account(user, password)
                signedIn(user)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.trim().lowercase()]
            ?: return Tasks.forException(FirebaseAuthException("There is no user record corresponding to this identifier."))
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthException("The password is invalid or the user does not have a password."))
        }
        return signedIn(account.user)
    }

    fun signInAnonymously(): Task<AuthResult> =
        signedIn(FirebaseUser(uid = UUID.randomUUID().toString().replace("-", "").take(28), email = null))

    fun signOut() {
        currentUser = null
    }

    /**
     * Every task in this stub is already complete when returned, unlike Firebase Auth, whose
     * sign-in tasks finish later after a server round trip.
     */
    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    var displayName: String? = null
        private set
    var photoUrl: Uri? = null
        private set
    val phoneNumber: String? = null

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { displayName = it }
        request.photoUri?.let { photoUrl = it }
        return Tasks.forResult<Void>(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {
    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null
        fun setDisplayName(name: String?) = apply { displayName = name }
        fun setPhotoUri(uri: Uri?) = apply { photoUri = uri }
        fun build() = UserProfileChangeRequest(displayName, photoUri)
    }
}
