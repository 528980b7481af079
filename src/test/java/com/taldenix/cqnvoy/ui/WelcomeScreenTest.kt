/*
 * Tests the Welcome screen: the destination of each main button, a join request to a friend's
 * convoy, contact-sync matching, and a username search. Friend and convoy data are written
 * straight into the database. The device's contacts come from a content provider registered under
 * the contacts authority. The file also holds valueOf, the listener wrapper the other test classes
 * use for single-value reads.
 */
package com.taldenix.cqnvoy.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.shadows.ShadowContentResolver
import android.provider.ContactsContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.core.contacts.ContactSyncManager
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.db
import com.taldenix.cqnvoy.idle
import com.taldenix.cqnvoy.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WelcomeScreenTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun sync() { idle(); compose.waitForIdle() }

    @Test
    fun buttonsReachTheirScreens() {
        // Each button from a new start; recreating the activity starts again at the Welcome screen.
        val destinations = listOf(
            "CREATE CQNVOY" to "CQNVOY HUB",
            "Trip Memory Archive" to "TRIP ARCHIVE",
            "SIGN IN" to "Need an account? Register",
            "CREATE ACCOUNT" to "Enter your phone number",
        )
        // Each pair is a button label and a text that must appear, as a substring, on the screen
        // it opens.
        for ((button, shown) in destinations) {
            compose.onNodeWithText(button).performClick()
            sync()
            compose.onNodeWithText(shown, substring = true).assertIsDisplayed()
            compose.activityRule.scenario.recreate()
            sync()
        }
        // SETTINGS is checked last, with no recreate after it.
        compose.onNodeWithContentDescription("SETTINGS").performClick()
        sync()
        compose.onNodeWithText("Edit Profile").assertIsDisplayed()
    }

    @Test
    fun friendsConvoyJoinRequestIsWrittenAndCancelled() {
        val me = signIn("kai")
        // The friend entry under the signed-in user names an active convoy, cnv_f, which has no
        // convoy node of its own; the JOIN button acts on it.
        db().getReference("users").child(me.id).child("friends").child("f1").setValue(
            mapOf("userId" to "f1", "displayName" to "Finn", "username" to "finn", "activeConvoyId" to "cnv_f", "activeConvoyName" to "Finn's Ride")
        )
        // The friend's own user node carries the same active convoy.
        db().getReference("users").child("f1").setValue(mapOf("activeConvoyId" to "cnv_f", "activeConvoyName" to "Finn's Ride"))
        sync()
        compose.onNodeWithText("JOIN").performClick()
        sync()
        val request = db().getReference("convoys/cnv_f/join_requests/${me.id}")
        var status: Any? = null
        // Reads only the status child of the request.
        request.addListenerForSingleValueEvent(valueOf { status = it.child("status").value })
        sync()
        assertEquals("PENDING", status)

        compose.onNodeWithText("Cancel").performClick()
        sync()
        // After Cancel, the whole request node is read; null means it was removed.
        request.addListenerForSingleValueEvent(valueOf { status = it.value })
        sync()
        assertEquals(null, status)
    }

    @Test
    fun syncedContactIsMatchedAndAddedAsFriend() {
        // Zoe is registered with her phone number first; ivy is signed in last and is the user who
        // syncs contacts.
        val zoe = signIn("zoe", phone = "+90 555 123 4567")
        signIn("ivy")
        // The device's contacts: Zoe's number in another format.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Every query gets the same single row, whatever the uri or selection. The projection
            // must have exactly two columns, since MatrixCursor rejects a row of any other length.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                MatrixCursor(projection).apply { addRow(arrayOf("Zoe Mobile", "0555 123 45 67")) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        // The local "0555 123 45 67" and the stored "+90 555 123 4567" share the digits
        // 5551234567, and the match is expected on that number.
        ContactSyncManager.syncAndMatchContacts(compose.activity)
        sync()
        compose.onNodeWithText("Zoe Mobile").assertIsDisplayed()
        // The last Add belongs to the contact row; the username field's Add is reached by onFirst
        // in the test below.
        compose.onAllNodesWithText("Add").onLast().performClick()
        sync()
        // The friendship is checked against Zoe's uid.
        assertTrue(ConvoyRepository.isFriend(zoe.id))
    }

    @Test
    fun unknownUsernameShowsItsMessage() {
        signIn("lou")
        sync()
        // The search field is found by its "Username" text.
        compose.onNodeWithText("Username").performTextInput("ghost")
        compose.onAllNodesWithText("Add").onFirst().performClick()
        sync()
        // The message repeats the searched name after an @.
        compose.onNodeWithText("User @ghost not found").assertIsDisplayed()
    }
}

/**
 * Wraps a lambda as a ValueEventListener for one-shot reads. onCancelled does nothing, so a
 * cancelled read leaves the caller's captured value as it was, usually null.
 */
fun valueOf(block: (com.google.firebase.database.DataSnapshot) -> Unit) = object : com.google.firebase.database.ValueEventListener {
    override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) = block(snapshot)
    override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
}
