/*
 * Holds one chat message with sender details, text, an optional Base64 image string and a Long
 * timestamp.
 */
package com.taldenix.cqnvoy.domain.model

data class ChatMessage(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatarUrl: String = "",
    val text: String = "",
    val base64Image: String? = null,
    val timestamp: Long = 0L
)
