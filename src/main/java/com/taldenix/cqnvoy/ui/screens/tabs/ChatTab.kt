/*
 * Shows a convoy's chat and sends new messages through ConvoyRepository. ChatTab collects the
 * current user and the message list as Compose state and hands the list to ChatTabItemsContent,
 * which builds each row. An effect reruns whenever the message count changes; it marks the chat
 * read and scrolls to the end. Text goes out trimmed from the draft field. Photos go out as base64
 * JPEG with empty text, shrunk first so their longer side is at most 800 pixels. ChatBubble
 * decodes that base64 back into an image once per message id and lays out the name, photo and
 * text.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.ChatMessage
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray600
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.Photo
import compose.icons.tablericons.Send
import java.io.ByteArrayOutputStream

/**
 * The convoy's chat: messages with their photos, text and photo sending; the chat counts as read
 * while it shows.
 */
@Composable
fun ChatTab(convoy: Convoy) {
    val strings = LocalLocalization.current.strings
    val context = LocalContext.current
    val user by ConvoyRepository.currentUser.collectAsState()
    val messages by ConvoyRepository.chatMessages.collectAsState()
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Row builder called per index inside the list below, built from the current messages and the
    // user's id. The id is empty when no user is signed in.
    val items = ChatTabItemsContent(messages, user?.id.orEmpty())

    // Keyed on the count, so this reruns when messages are added or removed but not when one
    // changes in place. The emptiness guard keeps the scroll index from being -1.
    LaunchedEffect(messages.size) {
        ConvoyRepository.markChatAsRead()
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }
    // A picked photo is scaled down and sent as base64 JPEG in the message.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val bitmap = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) } ?: return@rememberLauncherForActivityResult
        // The factor caps the longer side at 800 px and never enlarges. A 4000x3000 photo gives
        // 0.2 and becomes 800x600, while a 640x480 photo keeps a factor of 1.
        val scale = minOf(1f, 800f / maxOf(bitmap.width, bitmap.height))
        // coerceAtLeast(1) keeps each side at one pixel or more. A 5000x2 strip scales to
        // 800x0.32, which would truncate to 0, and createScaledBitmap rejects a zero size.
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        // JPEG at quality 70 into memory; these bytes are what gets base64 encoded.
        val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
        // NO_WRAP gives one unbroken base64 line, which ChatBubble's DEFAULT decode also accepts.
        // The empty first argument is the text, so the bubble shows only the photo.
        ConvoyRepository.sendChatMessage("", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(convoy.name, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold), modifier = Modifier.padding(16.dp))
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by message id, falling back to the index when that lookup yields
            // null, so existing rows keep their state as new messages arrive.
            items(
                messages.size,
                key = { index -> ChatTabItemsKeyAdapter({ (it as ChatMessage).id }, messages).invoke(index) ?: index },
                contentType = ChatTabItemsContentTypeAdapter(DefaultContentType, messages)
            ) { index -> items(this, index) }
        }
        Text(strings.photoNotice, color = NowGray600, style = typography.labelSmall, modifier = Modifier.padding(horizontal = 16.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Icon(TablerIcons.Photo, contentDescription = strings.sendPhoto, tint = NowAccent)
            }
            CqnvoyTextField(value = draft, onValueChange = { draft = it }, placeholder = strings.typeMessage, modifier = Modifier.weight(1f))
            // Disabled for blank drafts, so whitespace-only text is never sent. The draft is
            // trimmed for sending and cleared right after the call.
            IconButton(
                enabled = draft.isNotBlank(),
                onClick = {
                    ConvoyRepository.sendChatMessage(draft.trim())
                    draft = ""
                }
            ) { Icon(TablerIcons.Send, contentDescription = strings.send, tint = NowAccent) }
        }
    }
}

/** One message: the sender's name, its photo when it has one, and its text. */
@Composable
fun ChatBubble(message: ChatMessage, isMe: Boolean) {
    // Keyed on the message id, so the base64 is decoded once per message rather than on every
    // recomposition.
    val photo = remember(message.id) {
        message.base64Image?.let {
            try {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
    // Own messages sit at the end with the accent fill and dark text. Other messages sit at the
    // start on the surface colour and also show the sender's name.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isMe) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier.widthIn(max = 280.dp)
                .background(if (isMe) NowAccent else NowSurfaceVariant, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            if (!isMe) Text(message.senderName, color = NowGray400, style = typography.labelSmall)
            photo?.let { Image(it, contentDescription = null, modifier = Modifier.sizeIn(maxWidth = 240.dp, maxHeight = 240.dp)) }
            // Photo messages sent from this tab carry empty text, so this check drops the empty
            // text line for them.
            if (message.text.isNotBlank()) Text(message.text, color = if (isMe) NowBlack else NowAccent, style = typography.bodyMedium)
        }
    }
}
