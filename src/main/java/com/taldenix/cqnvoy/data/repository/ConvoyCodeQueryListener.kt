/*
 * Resolves a convoy join code from the result of a database query. If the query returns any child,
 * it joins that convoy through ConvoyRepository. Otherwise it reports success only when the code
 * matches the repository's active convoy.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.UserProfile
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ConvoyCodeQueryListener(
    private val user: UserProfile,
    private val onResult: (Boolean) -> Unit,
    private val fullCode: String
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // Only the first child is used. Its key becomes the convoy id, or an empty string if the
        // key is null.
        val firstChild = snapshot.children.firstOrNull()
        if (firstChild != null) {
            val targetConvoyId = firstChild.key ?: ""
            ConvoyRepository.applyJoinToConvoy(targetConvoyId, user, onResult)
        } else {
            // Check whether the code matches the active convoy
            val active = ConvoyRepository._activeConvoy.value
            // The comparison ignores case and is tried both as written and with dashes stripped
            // from both sides, so "ab-12" matches "AB12".
            if (active != null && (active.code.equals(fullCode, ignoreCase = true) || active.code.replace("-", "").equals(fullCode.replace("-", ""), ignoreCase = true))) {
                onResult(true)
            } else {
                onResult(false)
            }
        }
    }

    /**
     * A cancelled or denied query reports failure.
     */
    override fun onCancelled(error: DatabaseError) {
        onResult(false)
    }
}
