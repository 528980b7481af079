package com.taldenix.cqnvoy.core.nfc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

object NfcHelper {

    /**
     * Check if device has NFC capabilities
     */
    fun isNfcSupported(context: Context): Boolean {
        // A null default adapter means the device has no NFC hardware. isNfcEnabled also needs the
        // user to have NFC switched on.
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    /**
     * Check if NFC is currently enabled on the device
     */
    fun isNfcEnabled(context: Context): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        return adapter != null && adapter.isEnabled
    }

    /**
     * Create an NDEF message containing the convoy join URI
     */
    fun createConvoyJoinNdefMessage(convoyCode: String): NdefMessage {
        val uri = Uri.parse("cqnvoy://join/$convoyCode")
        return NdefMessage(NdefRecord.createUri(uri))
    }

    /**
     * Enable NFC active push for this activity to send the join link
     * 
     * Note: setNdefPushMessage is called through reflection because it
     * may not be available on the device.
     */
    fun enableActivePush(activity: Activity, convoyCode: String) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        try {
            val method = adapter.javaClass.getMethod(
                "setNdefPushMessage",
                NdefMessage::class.java,
                Activity::class.java,
                Array<Activity>::class.java
            )
            // Any failure, from a missing method to an exception thrown inside the call, is
            // swallowed, so callers cannot tell whether push was registered.
            method.invoke(adapter, createConvoyJoinNdefMessage(convoyCode), activity, emptyArray<Activity>())
        } catch (_: Throwable) {
            // Unsupported on this device
        }
    }

    /**
     * Disable NFC active push
     */
    fun disableActivePush(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        try {
            val method = adapter.javaClass.getMethod(
                "setNdefPushMessage",
                NdefMessage::class.java,
                Activity::class.java,
                Array<Activity>::class.java
            )
            // Passing null as the message clears what enableActivePush registered for this
            // activity.
            method.invoke(adapter, null, activity, emptyArray<Activity>())
        } catch (_: Throwable) {
            // Unsupported on this device
        }
    }

    /**
     * Extract the convoy code from an Android Intent
     * (handles both standard VIEW intents and NFC discovery intents)
     */
    fun extractConvoyCodeFromIntent(intent: Intent?): String? {
        if (intent == null) return null

        // 1. Check Intent Data (from VIEW or DEEPLINK)
        val intentData = intent.data
        // Intent data is checked first, so a deep link wins over NDEF extras on the same intent.
        if (intentData != null && intentData.scheme == "cqnvoy" && intentData.host == "join") {
            val segment = intentData.path?.removePrefix("/") ?: intentData.lastPathSegment
            if (!segment.isNullOrBlank()) {
                return segment.trim().uppercase()
            }
        }

        // 2. Check NFC Messages (from NDEF_DISCOVERED)
        val parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        if (!parcelables.isNullOrEmpty()) {
            // Only the first record of the first message is read, and later records or messages
            // are ignored.
            val ndefMessage = parcelables[0] as? NdefMessage
            val record = ndefMessage?.records?.firstOrNull()
            if (record != null) {
                val uri = record.toUri()
                if (uri != null && uri.scheme == "cqnvoy" && uri.host == "join") {
                    val segment = uri.path?.removePrefix("/") ?: uri.lastPathSegment
                    if (!segment.isNullOrBlank()) {
                        return segment.trim().uppercase()
                    }
                }
            }
        }

        return null
    }
}
