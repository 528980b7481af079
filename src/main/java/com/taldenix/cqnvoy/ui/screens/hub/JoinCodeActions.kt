/*
 * Handles join-code entry for the hub screen. Typing and pasting both reduce text to uppercase
 * letters and digits, cap it at twelve characters, store it in Compose state and clear any error.
 * Joining turns the input into a dashed code and calls ConvoyRepository.joinConvoy. Its callback
 * clears the joining flag, then either runs onJoined or shows the not-found message.
 */
package com.taldenix.cqnvoy.ui.screens.hub

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.core.nfc.NfcHelper
import com.taldenix.cqnvoy.data.repository.ConvoyRepository

fun onCodeChanged(code: MutableState<String>, error: MutableState<String?>, newVal: String) {
    val filtered = newVal.filter { it.isLetterOrDigit() }.uppercase()
    code.value = filtered.take(12)
    error.value = null
}

fun onPasteClicked(
    context: Context,
    joinCode: MutableState<String>,
    joinError: MutableState<String?>
) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboardManager.primaryClip
    val text = clip?.getItemAt(0)?.text?.toString()

    if (!text.isNullOrBlank()) {
        // Treat the pasted text as a link first, fall back to the raw code
        val dummyIntent = Intent().apply { data = Uri.parse(text) }
        val extractedCode = NfcHelper.extractConvoyCodeFromIntent(dummyIntent)

        // A null extraction means the text was not a recognised link, so it is cleaned the same
        // way as typed input.
        val finalCode = extractedCode ?: text.filter { it.isLetterOrDigit() }.uppercase().take(12)
        joinCode.value = finalCode
        joinError.value = null
        Toast.makeText(context, "Pasted code: $finalCode", Toast.LENGTH_SHORT).show()
    }
}

fun onJoinClicked(
    joinCode: String,
    isJoining: MutableState<Boolean>,
    joinError: MutableState<String?>,
    joinCodeRaw: MutableState<String>,
    onJoined: () -> Unit,
    s: Strings
) {
    isJoining.value = true
    joinError.value = null

    // An eight-character code without the prefix gets one added, so "AB12CD34" becomes
    // "CQNV-AB12-CD34"; any other input falls back to formatting the raw state value.
    val codeToSend = if (joinCode.length == 8 && !joinCode.startsWith("CQNV")) {
        "CQNV-${joinCode.take(4)}-${joinCode.drop(4)}"
    } else {
        formatConvoyCodeInput(joinCodeRaw.value)
    }

    ConvoyRepository.joinConvoy(codeToSend) { success ->
        isJoining.value = false
        if (success) {
            onJoined()
        } else {
            joinError.value = s.convoyNotFound
        }
    }
}

// Groups the cleaned input into blocks of four separated by dashes
internal fun formatConvoyCodeInput(raw: String): String {
    val cleaned = raw.filter { it.isLetterOrDigit() }.uppercase()

    if (!cleaned.startsWith("CQNV")) {
        // Without the prefix only two blocks are kept, so "ABCDEFGHIJ" becomes "ABCD-EFGH".
        return if (cleaned.length > 4) "${cleaned.take(4)}-${cleaned.drop(4).take(4)}" else cleaned
    }

    val prefix = cleaned.take(4)
    val part2 = if (cleaned.length > 4) cleaned.drop(4).take(4) else ""
    val part3 = if (cleaned.length > 8) cleaned.drop(8).take(4) else ""

    return when {
        // Example: "cqnv ab12 cd34" is cleaned to "CQNVAB12CD34" and returned as "CQNV-AB12-CD34";
        // characters past twelve are dropped.
        part3.isNotEmpty() -> "$prefix-$part2-$part3"
        part2.isNotEmpty() -> "$prefix-$part2"
        else -> prefix
    }
}
