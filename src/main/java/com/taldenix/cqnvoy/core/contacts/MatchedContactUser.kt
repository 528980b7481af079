package com.taldenix.cqnvoy.core.contacts

import com.taldenix.cqnvoy.domain.model.UserProfile

/** A device contact whose phone number belongs to a registered user. */
data class MatchedContactUser(
    val userProfile: UserProfile,
    val contactName: String,
    val contactPhoneNumber: String,
    val isAlreadyFriend: Boolean = false
)
