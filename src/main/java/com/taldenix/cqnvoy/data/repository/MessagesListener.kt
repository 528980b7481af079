/*
 * Turns the chat node into a timestamp-sorted message list for ConvoyRepository and counts
 * messages from others that are newer than lastReadChatTimestamp. When any exist, it publishes
 * that count and passes the newest message from someone else to the notification callback, if one
 * is set.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.ChatMessage
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class MessagesListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val messages = mutableListOf<ChatMessage>()
        val currentUserId = ConvoyRepository._currentUser.value?.id
        var unreadCount = 0
        
        snapshot.children.forEach { child ->
            val msg = child.getValue(ChatMessage::class.java)
            if (msg != null) {
                messages.add(msg)
                
                // Count unread messages received after last read time
                if (msg.timestamp > ConvoyRepository.lastReadChatTimestamp && msg.senderId != currentUserId) {
                    unreadCount++
                }
            }
        }
        
        messages.sortBy { it.timestamp }
        ConvoyRepository._chatMessages.value = messages
        
        // A zero count leaves _unreadChatCount as it was; it is not reset here.
        if (unreadCount > 0) {
            ConvoyRepository._unreadChatCount.value = unreadCount
            
            // Find the latest from others to show in notification
            messages.lastOrNull { it.senderId != currentUserId }?.let { message ->
                ConvoyRepository.onIncomingChatMessageNotification?.invoke(message)
            }
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
