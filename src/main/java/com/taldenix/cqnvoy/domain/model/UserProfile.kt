package com.taldenix.cqnvoy.domain.model

import com.google.firebase.database.Exclude

/**
 * The signed-in user's profile, stored under users/{id}. Every field has a default, so the
 * database can build it without arguments.
 */
data class UserProfile(
    val id: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val username: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val avatarUrl: String = "",
    val role: String = "USER",
    val isCreator: Boolean = false,
    val isVerified: Boolean = false,
    val isModerator: Boolean = false,
    val premiumTier: Int = 0
) {
    /** A user counts as creator if either the flag is set or role is "CREATOR" in any case. */
    @get:Exclude
    val isEffectiveCreator: Boolean get() = isCreator || role.equals("CREATOR", ignoreCase = true)
}
