package com.taldenix.cqnvoy.domain.model

import com.google.firebase.database.Exclude

data class ConvoyMember(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarUrl: String = "",
    val isLeader: Boolean = false,
    val role: ConvoyRole = ConvoyRole.DRIVER,
    val location: ConvoyLocation? = null,
    val distanceMeters: Double = 0.0,
    val isArrived: Boolean = false,
    val joinedAt: Long = 0L,
    val role_practical: String = "USER",
    val is_creator: Boolean = false,
    val is_verified: Boolean = false,
    val is_moderator: Boolean = false,
    val premium_tier: Int = 0,
) {
    /**
     * Excluded so Firebase doesn't map it as an effectiveCreator property. True when either the
     * is_creator flag or a case-insensitive "CREATOR" role_practical says so.
     */
    @get:Exclude
    val isEffectiveCreator: Boolean
        get() = is_creator || role_practical.equals("CREATOR", ignoreCase = true)
}
