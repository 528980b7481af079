/*
 * On failure, shows a toast and clears the pending convoy id that JoinRequestAction set before
 * sending; success leaves that state as it is.
 */
package com.taldenix.cqnvoy.ui.screens.welcome

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/** Callback for join request result. */
internal class JoinResultCallback(
    private val context: Context,
    private val pendingRequestConvoyId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) {
            Toast.makeText(context, "Could not send join request", Toast.LENGTH_SHORT).show()
            pendingRequestConvoyId.value = null
        }
    }
}
