/*
 * Drives the active-convoy screen of MainActivity end to end. Each test makes the signed-in user
 * lead a convoy through leadConvoy, then either writes straight into the realtime database or taps
 * the UI. It then checks the result on screen and in ConvoyRepository or the stored database
 * nodes. The FreshApp rule has the lower order, so it wraps the compose rule and is in place
 * before MainActivity starts. A database write or a click is followed by sync before nearly every
 * assertion, so that listeners and recomposition have run when the check is made.
 */
package com.taldenix.cqnvoy.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.db
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.idle
import com.taldenix.cqnvoy.sync
import com.taldenix.cqnvoy.click
import com.taldenix.cqnvoy.idleUntil
import com.taldenix.cqnvoy.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActiveConvoyTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()



    /**
     * Signs in as "max", creates a convoy of up to 6 participants with the three optional
     * arguments null, and sets this device at 41.0, 29.0. Later steps then have both an active
     * convoy and an own position, and the sync lets the screen catch up before the caller acts.
     */
    private fun leadConvoy(): Convoy {
        signIn("max")
        val convoy = ConvoyRepository.createConvoy("Tab Ride", 6, null, null, null)
        ConvoyRepository.updateMyLocation(41.0, 29.0, 0f, 0f)
        compose.sync()
        return convoy
    }

    @Test
    fun secondMembersPositionShowsOnTheStripAndMovesTheCamera() {
        val convoy = leadConvoy()
        // Writes member m2 under the convoy directly, as another device would; its location
        // carries the speed the strip is expected to show.
        db().getReference("convoys/${convoy.id}/members/m2").setValue(mapOf(
            "userId" to "m2", "displayName" to "Nia", "location" to mapOf("latitude" to 41.2, "longitude" to 29.3, "speedKmh" to 42.0)
        ))
        compose.sync()
        // A speed of 42.0 is shown as "42 km/h", with no decimals.
        compose.onNodeWithText("42 km/h").assertIsDisplayed()
        compose.click("Nia")
        // Tapping the member moves the camera to its position, printed with four decimals: 41.2
        // becomes 41.2000.
        compose.onNodeWithText("MAP 41.2000, 29.3000").assertIsDisplayed()
    }

    @Test
    fun routeSetBySearchReachesTheConvoy() {
        val convoy = leadConvoy()
        compose.click("Set Route")
        compose.onNode(hasSetTextAction() and hasText("Search", substring = true, ignoreCase = true)).performTextInput("Galata")
        compose.sync()
        compose.click("BROADCAST ROUTE")
        // The route is broadcast asynchronously, so the wait repeats until activeRoute is set on
        // the in-memory convoy.
        idleUntil { compose.waitForIdle(); ConvoyRepository.activeConvoy.value?.activeRoute != null }
        // The destination is read from the in-memory convoy; its latitude, 41.05, lies 0.05 north
        // of the 41.0 set in leadConvoy.
        val route = ConvoyRepository.activeConvoy.value!!.activeRoute!!
        // The Geocoder here knows no places, so the search falls back to a point near this device.
        assertEquals(41.05, route.destinationLat, 1e-9)
        var stored: Any? = null
        // The destination name is also checked in the stored node, so the searched text must be
        // what was broadcast, not only what was shown.
        db().getReference("convoys/${convoy.id}/activeRoute/destinationName").addListenerForSingleValueEvent(valueOf { stored = it.value })
        compose.sync()
        assertEquals("Galata", stored)
        compose.onNodeWithText("TURN-BY-TURN DIRECTIONS").assertIsDisplayed()
    }

    @Test
    fun waypointIsAddedAndRemoved() {
        leadConvoy()
        // Scrolling first brings the waypoint field into the viewport, so the typing and the later
        // display check act on a node that is on screen.
        compose.onNode(hasSetTextAction() and hasText("Waypoint")).performScrollTo().performTextInput("Fuel stop")
        compose.click("Add")
        compose.onNodeWithText("Fuel stop").performScrollTo().assertIsDisplayed()
        // onNodeWithContentDescription needs exactly one match, so the new waypoint's delete
        // button must be the only "Delete" node here.
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        compose.sync()
        assertTrue(ConvoyRepository.activeConvoy.value!!.waypoints.isEmpty())
    }

    @Test
    fun approvedJoinRequestMakesAMember() {
        val convoy = leadConvoy()
        // A PENDING request is written directly, as the joining user's device would, for the
        // leader to approve from the People tab.
        db().getReference("convoys/${convoy.id}/join_requests/u9").setValue(
            mapOf("id" to "u9", "convoyId" to convoy.id, "userId" to "u9", "userName" to "Ola", "status" to "PENDING")
        )
        compose.click("People")
        compose.click("JOIN")
        // There is no sync after the click: the new member must already be in the in-memory convoy
        // once click returns.
        assertNotNull(ConvoyRepository.activeConvoy.value!!.members["u9"])
        compose.onNodeWithText("Ola").assertIsDisplayed()
    }

    @Test
    fun creatorsRoleChoiceShowsOnTheMembersRow() {
        val convoy = leadConvoy()
        // The role choice under test belongs to a CREATOR, so the signed-in user's profile is
        // given that role first.
        ConvoyRepository.setUserProfile(ConvoyRepository.currentUser.value!!.copy(role = "CREATOR"))
        db().getReference("convoys/${convoy.id}/members/m4").setValue(mapOf("userId" to "m4", "displayName" to "Rui"))
        compose.click("People")
        // m4 is written without a role, and its row is expected to read USER before the choice;
        // tapping it offers MODERATOR.
        compose.click("USER")
        compose.click("MODERATOR")
        compose.onNodeWithText("MODERATOR").assertIsDisplayed()
        var stored: Any? = null
        // The role is stored under the user's own node, users/m4/role, not under the convoy
        // member.
        db().getReference("users/m4/role").addListenerForSingleValueEvent(valueOf { stored = it.value })
        compose.sync()
        assertEquals("MODERATOR", stored)
    }

    @Test
    fun sentMessageShowsAndAnIncomingOneIsUnreadUntilTheChatOpens() {
        val convoy = leadConvoy()
        // The message gets its key from push and a timestamp five seconds after now, and its
        // sender is m3 rather than the signed-in user.
        db().getReference("convoys/${convoy.id}/messages").push().setValue(
            mapOf("id" to "in1", "senderId" to "m3", "senderName" to "Pax", "text" to "Fuel at exit 4", "timestamp" to System.currentTimeMillis() + 5000)
        )
        compose.sync()
        // One incoming message from someone else counts as one unread.
        assertEquals(1, ConvoyRepository.unreadChatCount.value)
        // The badge text is looked up in the unmerged tree, since a merged parent would not expose
        // "1" as a node of its own.
        compose.onNodeWithText("1", useUnmergedTree = true).assertIsDisplayed()
        compose.click("Chat")
        // Opening the chat resets the unread count to zero.
        assertEquals(0, ConvoyRepository.unreadChatCount.value)
        compose.onNodeWithText("Fuel at exit 4").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("On my way")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.sync()
        compose.onNodeWithText("On my way").assertIsDisplayed()
    }
}
