/*
 * Draws the chat message at a lazy-list index as a bubble, flagged as own when its sender matches
 * currentUserId.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.taldenix.cqnvoy.domain.model.ChatMessage

class ChatTabItemsContent(
    private val items: List<ChatMessage>,
    private val currentUserId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val msg = items[index]
        ChatBubble(msg, msg.senderId == currentUserId)
    }
}
