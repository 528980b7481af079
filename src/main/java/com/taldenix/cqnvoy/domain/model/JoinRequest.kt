/*
 * One user's request to join a convoy; status defaults to PENDING, timestamp to 0.
 */
package com.taldenix.cqnvoy.domain.model

data class JoinRequest(
    val id: String = "",
    val convoyId: String = "",
    val userId: String = "",
    val userName: String = "",
    val userAvatar: String = "",
    val timestamp: Long = 0L,
    val status: String = "PENDING"
)
