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
    val distanceToDestMeters: Double = 0.0,
    val isArrived: Boolean = false,
    val joinedAt: Long = 0L,
    val userRole: String = "USER",
    val isCreator: Boolean = false,
    val isVerified: Boolean = false,
    val isModerator: Boolean = false,
    val premiumTier: Int = 0,
) {
    /**
     * Excluded so Firebase doesn't map it as an effectiveCreator property. True when either the
     * isCreator flag or a case-insensitive "CREATOR" userRole says so.
     */
    @Exclude
    fun isEffectiveCreator(): Boolean =
        isCreator || userRole.equals("CREATOR", ignoreCase = true)
}
