/*
 * One device phone entry plus the digit key used for matching.
 */
package com.taldenix.cqnvoy.core.contacts

data class DeviceContact(
    val displayName: String,
    val phoneNumber: String,
    val normalizedKey: String
)
