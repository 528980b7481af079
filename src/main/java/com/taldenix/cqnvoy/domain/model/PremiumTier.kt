/*
 * Subscription tiers, each tying a stored integer and product id to a participant cap, badges and
 * convoy-verification rights; fromInt maps integers back.
 */
package com.taldenix.cqnvoy.domain.model

enum class PremiumTier(
    val tier: Int,
    val productId: String,
    val displayName: String,
    val priceLabel: String,
    val maxParticipants: Int,
    val hasPremiumBadge: Boolean,
    val hasVerifiedBadge: Boolean,
    val canVerifyConvoy: Boolean,
) {
    /**
     * The free tier has an empty product id and an 8-participant cap.
     */
    NONE(
        tier = 0, productId = "", displayName = "Free", priceLabel = "Free",
        maxParticipants = 8, hasPremiumBadge = false, hasVerifiedBadge = false, canVerifyConvoy = false,
    ),
    STARTER(
        tier = 1, productId = "cqnvoy_starter", displayName = "Starter",
        priceLabel = "$1.99 / month", maxParticipants = 15,
        hasPremiumBadge = false, hasVerifiedBadge = false, canVerifyConvoy = false,
    ),
    PRO(
        tier = 2, productId = "cqnvoy_pro", displayName = "Pro",
        priceLabel = "$3.99 / month", maxParticipants = 30,
        hasPremiumBadge = true, hasVerifiedBadge = false, canVerifyConvoy = false,
    ),
    /**
     * Same 30 cap as PRO, but swaps the premium badge for the verified badge and convoy
     * verification.
     */
    CONVOY_PLUS(
        tier = 3, productId = "cqnvoy_plus", displayName = "Cqnvoy+",
        priceLabel = "$10.99 / month", maxParticipants = 30,
        hasPremiumBadge = false, hasVerifiedBadge = true, canVerifyConvoy = true,
    );

    companion object {
        /**
         * Unknown values such as 7 or -1 fall back to NONE.
         */
        fun fromInt(v: Int) = entries.find { it.tier == v } ?: NONE
    }
}
