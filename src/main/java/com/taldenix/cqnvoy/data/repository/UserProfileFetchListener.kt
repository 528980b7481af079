/*
 * Builds a UserProfile for the given uid from that user's database node. Each field is merged from
 * several sources: the node's camelCase and snake_case keys, the automatically mapped profile, the
 * repository's current user, the repository's prefs, and the signed-in auth user. The merged
 * profile is passed to ConvoyRepository.setUserProfile, which may be asked to force a sync, and
 * then to onComplete. A missing node or a cancelled read yields null without calling
 * setUserProfile.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.UserProfile
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UserProfileFetchListener(
    private val uid: String,
    private val onComplete: ((UserProfile?) -> Unit)?
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing node reports null and leaves the repository's profile untouched.
        if (!snapshot.exists()) {
            onComplete?.invoke(null)
            return
        }

        var profile: UserProfile? = null
        // Automatic mapping can throw on mismatched field types. When it does, the profile stays
        // null and each field still resolves from the other sources below.
        try {
            profile = snapshot.getValue(UserProfile::class.java)
        } catch (e: Exception) {
            // Fallback mapping below
        }

        val firebaseUser = ConvoyRepository.auth.currentUser
        val currentRepoUser = ConvoyRepository._currentUser.value
        val prefs = ConvoyRepository.prefs

        // Each field takes the first non-blank value in this order: camelCase key, snake_case key,
        // mapped profile, repository user, prefs, then a fixed default. Blank strings are skipped
        // just like nulls.
        var finalFirstName = snapshot.child("firstName").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: snapshot.child("first_name").getValue(String::class.java)?.takeIf { it.isNotBlank() }
            ?: profile?.firstName?.takeIf { it.isNotBlank() }
            ?: currentRepoUser?.firstName?.takeIf { it.isNotBlank() }
            ?: prefs?.getString("user_first_name", null)?.takeIf { it.isNotBlank() }
            ?: ""

        var finalLastName = snapshot.child("lastName").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: snapshot.child("last_name").getValue(String::class.java)?.takeIf { it.isNotBlank() }
            ?: profile?.lastName?.takeIf { it.isNotBlank() }
            ?: currentRepoUser?.lastName?.takeIf { it.isNotBlank() }
            ?: prefs?.getString("user_last_name", null)?.takeIf { it.isNotBlank() }
            ?: ""

        if (finalFirstName.isBlank() && finalLastName.isBlank()) {
            // Only when both names are still blank is a single full-name value split on whitespace
            // after trimming. For example, "Ana  de Souza" gives first name "Ana" and last name
            // "de Souza".
            val fallbackName = snapshot.child("name").getValue(String::class.java)?.takeIf { it.isNotBlank() }
                ?: snapshot.child("displayName").getValue(String::class.java)?.takeIf { it.isNotBlank() }
                ?: snapshot.child("display_name").getValue(String::class.java)?.takeIf { it.isNotBlank() }
                ?: firebaseUser?.displayName?.takeIf { it.isNotBlank() }
            if (!fallbackName.isNullOrBlank()) {
                val parts = fallbackName.trim().split("\\s+".toRegex())
                finalFirstName = parts.firstOrNull() ?: ""
                finalLastName = if (parts.size > 1) parts.drop(1).joinToString(" ") else ""
            }
        }

        // Phone and the fields after it also fall back to the signed-in auth user before their
        // defaults.
        val finalPhone = snapshot.child("phoneNumber").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: snapshot.child("phone_number").getValue(String::class.java)?.takeIf { it.isNotBlank() }
            ?: snapshot.child("phone").getValue(String::class.java)?.takeIf { it.isNotBlank() }
            ?: profile?.phoneNumber?.takeIf { it.isNotBlank() }
            ?: currentRepoUser?.phoneNumber?.takeIf { it.isNotBlank() }
            ?: prefs?.getString("user_phone", null)?.takeIf { it.isNotBlank() }
            ?: firebaseUser?.phoneNumber?.takeIf { it.isNotBlank() }
            ?: ""

        // A user with no username anywhere, and no auth display name, is shown as "Driver".
        val finalUsername = snapshot.child("username").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: profile?.username?.takeIf { it.isNotBlank() }
            ?: currentRepoUser?.username?.takeIf { it.isNotBlank() }
            ?: prefs?.getString("user_username", null)?.takeIf { it.isNotBlank() }
            ?: firebaseUser?.displayName?.takeIf { it.isNotBlank() }
            ?: "Driver"

        val finalEmail = snapshot.child("email").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: profile?.email?.takeIf { it.isNotBlank() }
            ?: currentRepoUser?.email?.takeIf { it.isNotBlank() }
            ?: prefs?.getString("user_email", null)?.takeIf { it.isNotBlank() }
            ?: firebaseUser?.email
            ?: ""

        val finalAvatar = snapshot.child("avatarUrl").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: snapshot.child("avatar_url").getValue(String::class.java)?.takeIf { it.isNotBlank() }
            ?: profile?.avatarUrl?.takeIf { it.isNotBlank() }
            ?: currentRepoUser?.avatarUrl?.takeIf { it.isNotBlank() }
            ?: prefs?.getString("user_avatar", null)?.takeIf { it.isNotBlank() }
            ?: firebaseUser?.photoUrl?.toString()
            ?: ""

        val finalRole = snapshot.child("role").getValue(String::class.java)
            ?.takeIf { it.isNotBlank() }
            ?: snapshot.child("user_role").getValue(String::class.java)?.takeIf { it.isNotBlank() }
            ?: profile?.role
            ?: "USER"

        // The creator flag accepts several stored forms: a true boolean, the string "true" or
        // "creator" in any case, or a number that truncates to 1, such as 1 or 1.0. Anything else,
        // including no value, counts as false.
        val rawIsCreator = snapshot.child("is_creator").value
            ?: snapshot.child("isCreator").value
        val baseIsCreator = when (rawIsCreator) {
            is Boolean -> rawIsCreator
            is String -> rawIsCreator.equals("true", ignoreCase = true) || rawIsCreator.equals("creator", ignoreCase = true)
            is Number -> rawIsCreator.toInt() == 1
            else -> false
        }
        // A role of "CREATOR" also makes the user a creator. Creators default to verified and to
        // tier 3 when those values are not stored, and they are always saved with the role
        // "CREATOR".
        val finalIsCreator = baseIsCreator || finalRole.equals("CREATOR", ignoreCase = true)
        val finalIsVerified = snapshot.child("is_verified").getValue(Boolean::class.java)
            ?: snapshot.child("isVerified").getValue(Boolean::class.java)
            ?: snapshot.child("is_identity_verified").getValue(Boolean::class.java)
            ?: snapshot.child("isIdentityVerified").getValue(Boolean::class.java)
            ?: finalIsCreator
        // A stored moderator flag wins over the role. For example, is_moderator set to false
        // overrides a role of "MODERATOR".
        val finalIsModerator = snapshot.child("is_moderator").getValue(Boolean::class.java)
            ?: snapshot.child("isModerator").getValue(Boolean::class.java)
            ?: finalRole.equals("MODERATOR", ignoreCase = true)
        // A stored tier wins. Without one, a creator gets 3 and anyone else gets the mapped
        // profile's tier, or 0 if there is none.
        val finalPremiumTier = snapshot.child("premium_tier").getValue(Int::class.java)
            ?: snapshot.child("premiumTier").getValue(Int::class.java)
            ?: if (finalIsCreator) 3 else (profile?.premiumTier ?: 0)

        val finalProfile = UserProfile(
            id = uid,
            firstName = finalFirstName,
            lastName = finalLastName,
            username = finalUsername,
            email = finalEmail,
            phoneNumber = finalPhone,
            avatarUrl = finalAvatar,
            role = if (finalIsCreator) "CREATOR" else finalRole,
            isCreator = finalIsCreator,
            isVerified = finalIsVerified,
            isModerator = finalIsModerator,
            premiumTier = finalPremiumTier
        )

        // Force a write when a resolved name or phone is missing from the stored node
        val shouldForceSync = (!snapshot.hasChild("firstName") && finalFirstName.isNotBlank()) ||
            (!snapshot.hasChild("phoneNumber") && finalPhone.isNotBlank())

        // The same profile object is handed to the repository first and then to onComplete.
        ConvoyRepository.setUserProfile(finalProfile, shouldForceSync)
        onComplete?.invoke(finalProfile)
    }

    /**
     * Cancellation reports null, the same as a missing node.
     */
    override fun onCancelled(error: DatabaseError) {
        onComplete?.invoke(null)
    }
}
