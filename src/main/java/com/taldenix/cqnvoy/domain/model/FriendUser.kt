/*
 * Holds a friend's profile, active convoy and privilege flags; every field has a default, so it
 * can be built empty.
 */
package com.taldenix.cqnvoy.domain.model

data class FriendUser(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val email: String = "",
    val avatarUrl: String = "",
    
    val activeConvoyId: String? = null,
    val activeConvoyName: String? = null,
    
    val role: String = "USER",
    val isCreator: Boolean = false,
    
    val isVerified: Boolean = false,
    val isModerator: Boolean = false,
    val premiumTier: Int = com.taldenix.cqnvoy.domain.model.PremiumTier.NONE.tier
) {
    /**
     * Either source counts: role "creator" with isCreator false still yields true.
     */
    val isEffectiveCreator: Boolean get() = isCreator || role.equals("CREATOR", ignoreCase = true)
}
