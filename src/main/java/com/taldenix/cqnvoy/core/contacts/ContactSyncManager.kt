/*
 * Reads phone numbers from the device contacts provider, reduces each to a digit key, and matches
 * those keys against the phone fields of every child under the "users" node in a single database
 * read. Results leave through three StateFlows: permission state, loading state and the sorted
 * match list. syncAndMatchContacts runs the permission check and the contact read itself, so
 * callers need only that one entry point. It reads ConvoyRepository's current user and friends
 * before querying, so both should be loaded first. requestFriendship later flips one match to
 * friend after a successful add.
 */
package com.taldenix.cqnvoy.core.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.FriendUser
import com.taldenix.cqnvoy.domain.model.UserProfile
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Silently matches device contacts against registered Convoy users (/users in RTDB).
 * Device numbers are never uploaded to Firebase — only compared locally.
 */
object ContactSyncManager {
    /**
     * One database instance, shared by every sync.
     */
    private val db = FirebaseDatabase.getInstance()

    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _matchedContacts = MutableStateFlow<List<MatchedContactUser>>(emptyList())
    val matchedContacts: StateFlow<List<MatchedContactUser>> = _matchedContacts.asStateFlow()

    /**
     * Every read and sync calls this first, so hasPermission always reflects the most recent
     * check.
     */
    fun updatePermissionState(context: Context): Boolean {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        _hasPermission.value = granted
        return granted
    }

    /**
     * Returns one contact per distinct normalized key, in display-name order. It returns an empty
     * list without permission, and if the query fails partway it keeps whatever rows were
     * collected before the failure.
     */
    fun readDeviceContacts(context: Context): List<DeviceContact> {
        if (!updatePermissionState(context)) return emptyList()
        val contacts = mutableListOf<DeviceContact>()
        val seen = mutableSetOf<String>()
        try {
            val cursor: Cursor? = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )
            // A null cursor leaves the list empty, and use closes the cursor even if a row throws.
            cursor?.use { c ->
                val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (c.moveToNext()) {
                    // getColumnIndex gives -1 for an absent column, so the guard yields empty
                    // strings instead of throwing.
                    val displayName = if (nameIdx >= 0) c.getString(nameIdx).orEmpty() else ""
                    val raw = if (numIdx >= 0) c.getString(numIdx).orEmpty() else ""
                    // Numbers with fewer than seven digits are dropped here and never take part in
                    // matching.
                    val normalized = normalizePhone(raw) ?: continue
                    // Duplicates collapse on the key: "+1 (555) 010-2030" and "555-010-2030" both
                    // become "5550102030", and only the first row in name order is kept.
                    if (seen.add(normalized)) {
                        contacts.add(
                            DeviceContact(
                                displayName = displayName.ifBlank { raw },
                                phoneNumber = raw,
                                normalizedKey = normalized
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return contacts
    }

    /**
     * @param onComplete receives current in-memory matches after sync (also cached in [matchedContacts]).
     */
    fun syncAndMatchContacts(
        context: Context,
        onComplete: ((List<MatchedContactUser>) -> Unit)? = null
    ) {
        // Losing permission clears any earlier matches rather than leaving stale ones visible.
        if (!updatePermissionState(context)) {
            _matchedContacts.value = emptyList()
            onComplete?.invoke(emptyList())
            return
        }
        val deviceContacts = readDeviceContacts(context)
        if (deviceContacts.isEmpty()) {
            _matchedContacts.value = emptyList()
            onComplete?.invoke(emptyList())
            return
        }

        // Loading is only set when a query will actually run, and both listener callbacks reset
        // it.
        _isLoading.value = true
        val contactByKey = deviceContacts.associateBy { it.normalizedKey }
        // These values are captured now, so friend flags reflect the friends list at call time,
        // not when the data arrives.
        val myUserId = ConvoyRepository.currentUser.value?.id.orEmpty()
        val friends = ConvoyRepository.friends.value

        db.getReference("users").addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val matched = mutableListOf<MatchedContactUser>()
                    for (userSnap in snapshot.children) {
                        // A snapshot key is tried first; the "id" child is only a fallback.
                        val userId = userSnap.key ?: userSnap.child("id").getValue(String::class.java) ?: continue
                        if (userId == myUserId) continue

                        // The first present field wins, in the order phoneNumber, phone,
                        // user_phone; users with none of them are skipped.
                        val userPhone = userSnap.child("phoneNumber").getValue(String::class.java)
                            ?: userSnap.child("phone").getValue(String::class.java)
                            ?: userSnap.child("user_phone").getValue(String::class.java)
                            ?: continue
                        // The stored number goes through the same normalization, so a stored
                        // "15550102030" matches a device "555-010-2030".
                        val normalized = normalizePhone(userPhone) ?: continue
                        val contact = contactByKey[normalized] ?: continue

                        // Missing profile fields fall back to fixed defaults, so a sparse record
                        // still produces a complete profile.
                        val profile = UserProfile(
                            id = userId,
                            firstName = userSnap.child("firstName").getValue(String::class.java)
                                ?: userSnap.child("first_name").getValue(String::class.java)
                                ?: "",
                            lastName = userSnap.child("lastName").getValue(String::class.java)
                                ?: userSnap.child("last_name").getValue(String::class.java)
                                ?: "",
                            username = userSnap.child("username").getValue(String::class.java) ?: "Driver",
                            email = userSnap.child("email").getValue(String::class.java) ?: "",
                            phoneNumber = userPhone,
                            avatarUrl = userSnap.child("avatarUrl").getValue(String::class.java)
                                ?: userSnap.child("avatar").getValue(String::class.java)
                                ?: "",
                            role = userSnap.child("role").getValue(String::class.java) ?: "USER",
                            isCreator = readIsCreator(userSnap),
                            isVerified = userSnap.child("is_verified").getValue(Boolean::class.java)
                                ?: userSnap.child("isVerified").getValue(Boolean::class.java)
                                ?: false,
                            premiumTier = userSnap.child("premium_tier").getValue(Int::class.java)
                                ?: userSnap.child("premiumTier").getValue(Int::class.java)
                                ?: 0
                        )

                        // Each matching user yields an entry, so two users sharing a number both
                        // appear with the same contact name.
                        matched.add(
                            MatchedContactUser(
                                userProfile = profile,
                                contactName = contact.displayName,
                                contactPhoneNumber = contact.phoneNumber,
                                isAlreadyFriend = friends.any { it.userId == userId }
                            )
                        )
                    }
                    // false sorts before true, so contacts who are not yet friends come first,
                    // then all entries sort by lowercased contact name.
                    matched.sortWith(
                        compareBy<MatchedContactUser> { it.isAlreadyFriend }
                            .thenBy { it.contactName.lowercase() }
                    )
                    _matchedContacts.value = matched
                    _isLoading.value = false
                    onComplete?.invoke(matched)
                }

                // On cancellation the previous matches stay in place and are handed to the
                // callback unchanged.
                override fun onCancelled(error: DatabaseError) {
                    _isLoading.value = false
                    onComplete?.invoke(_matchedContacts.value)
                }
            }
        )
    }

    /**
     * Builds the FriendUser from the matched profile; display name is "first last" trimmed, or the
     * username when firstName is blank.
     */
    fun requestFriendship(matched: MatchedContactUser, onComplete: ((Boolean) -> Unit)? = null) {
        val profile = matched.userProfile
        ConvoyRepository.addFriend(
            FriendUser(
                userId = profile.id,
                displayName = if (profile.firstName.isNotBlank()) "${profile.firstName} ${profile.lastName}".trim()
                    else profile.username,
                username = profile.username,
                email = profile.email,
                avatarUrl = profile.avatarUrl,
                role = profile.role,
                isCreator = profile.isCreator,
                isVerified = profile.isVerified,
                premiumTier = profile.premiumTier
            )
        ) { success ->
            if (success) {
                // Only the matching entry is marked, and the list is not re-sorted, so the new
                // friend keeps its position.
                _matchedContacts.value = _matchedContacts.value.map {
                    if (it.userProfile.id == profile.id) it.copy(isAlreadyFriend = true) else it
                }
            }
            onComplete?.invoke(success)
        }
    }

    // Digits only; null below 7 digits, otherwise at most the last 10 digits.
    private fun normalizePhone(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        if (digits.length < 7) return null
        // Seven to nine digits are kept whole, so such a number only matches an identical digit
        // string.
        return if (digits.length >= 10) digits.takeLast(10) else digits
    }

    /**
     * is_creator is preferred over isCreator; a Boolean, the strings "true" or "creator" in any
     * case, or the number 1 count as creator.
     */
    private fun readIsCreator(userSnap: DataSnapshot): Boolean {
        val explicit = userSnap.child("is_creator").getValue()
            ?: userSnap.child("isCreator").getValue()
        val flag = when (explicit) {
            is Boolean -> explicit
            is String -> explicit.equals("true", ignoreCase = true) ||
                explicit.equals("creator", ignoreCase = true)
            is Number -> explicit.toInt() == 1
            else -> false
        }
        // A role of CREATOR makes the result true even when the explicit flag is false or absent.
        return flag || userSnap.child("role").getValue(String::class.java)
            ?.equals("CREATOR", ignoreCase = true) == true
    }
}
