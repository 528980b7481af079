/*
 * Exercises creating and joining convoys from the hub. A test either goes through the create flow
 * or plants a convoy node and its code mapping directly. It then types or pastes a code and checks
 * what reaches the database and the screen. read performs a single-value read and returns whatever
 * was captured by the end of sync. InviteLinkTest instead launches MainActivity itself with a
 * join-link intent, which is why it uses an empty compose rule.
 */
package com.taldenix.cqnvoy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.db
import com.taldenix.cqnvoy.domain.model.JoinRequest
import com.taldenix.cqnvoy.idle
import com.taldenix.cqnvoy.sync
import com.taldenix.cqnvoy.click
import com.taldenix.cqnvoy.signIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HubTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()



    /**
     * Returns null when the path holds nothing or the callback has not fired by the end of sync.
     * valueOf ignores cancellation, so a cancelled read also yields null.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db().getReference(path).addListenerForSingleValueEvent(valueOf { value = it.value })
        compose.sync()
        return value
    }

    /**
     * Stores a convoy led by "lead" with that single member, plus the convoy_codes entry from the
     * code to cnv_hub, the same mapping the create test checks for.
     */
    private fun remoteConvoy(code: String) {
        db().getReference("convoys/cnv_hub").setValue(mapOf(
            "id" to "cnv_hub", "code" to code, "name" to "Hub Ride", "leaderId" to "lead", "maxParticipants" to 8,
            "members" to mapOf("lead" to mapOf("userId" to "lead", "displayName" to "Lead", "isLeader" to true))
        ))
        db().getReference("convoy_codes").child(code).setValue("cnv_hub")
        compose.sync()
    }

    /**
     * Opens the join dialog and types into its only text field.
     */
    private fun enterCode(code: String) {
        compose.click("JOIN CQNVOY")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.sync()
    }

    @Test
    fun createdConvoyIsStoredWithItsCodesAndEntered() {
        signIn("hal")
        compose.click("CREATE CQNVOY")
        // The name field is found by its "Squad" hint text.
        compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Squad", substring = true)).performTextInput("Night Owls")
        compose.click("LAUNCH CONVOY")
        val convoy = ConvoyRepository.activeConvoy.value!!
        assertEquals("Night Owls", read("convoys/${convoy.id}/name"))
        // A new convoy must also be reachable by its code: convoy_codes/<code> holds the convoy
        // id.
        assertEquals(convoy.id, read("convoy_codes/${convoy.code}"))
        compose.onNodeWithText(convoy.code).assertIsDisplayed()
    }

    @Test
    fun joiningByCodeSendsTheRequestAndEntersOnApproval() {
        remoteConvoy("CQNV-HB12-HB34")
        val me = signIn("ike")
        // "hb12hb34" is typed in lower case, without the CQNV prefix or dashes, yet the request
        // must still reach the convoy behind CQNV-HB12-HB34.
        enterCode("hb12hb34")
        compose.click("JOIN")
        // The join request is stored under the joiner's own id with status PENDING, while the
        // screen shows that it is waiting.
        assertEquals("PENDING", read("convoys/cnv_hub/join_requests/${me.id}/status"))
        compose.onNodeWithText("Joining Cqnvoy...").assertIsDisplayed()

        // Approval comes from the repository call, acting as the leader, with an empty callback;
        // the screen then moves into the convoy.
        ConvoyRepository.respondToJoinRequest("cnv_hub", JoinRequest(id = me.id, userId = me.id, userName = "Ike"), approve = true) {}
        compose.sync()
        compose.onNodeWithText("Hub Ride").assertIsDisplayed()
    }

    @Test
    fun malformedCodeCannotBeSentAndAnUnknownOneIsNotFound() {
        signIn("jo")
        // "CQNV-AB1" is short of a full code, so JOIN stays disabled.
        enterCode("CQNV-AB1")
        compose.onAllNodesWithText("JOIN").onFirst().assertIsNotEnabled()
        // Appending "2CD34" completes the code, which enables JOIN, but no convoy_codes entry
        // exists for it.
        compose.onNode(hasSetTextAction()).performTextInput("2CD34")
        compose.sync()
        compose.click("JOIN")
        compose.onNodeWithText("Convoy not found. Please check the code.").assertIsDisplayed()
    }

    @Test
    fun pastedInviteLinkFillsTheCode() {
        signIn("kim")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "cqnvoy://join/CQNV-PA57-ED99"))
        compose.click("JOIN CQNVOY")
        compose.click("Paste Code")
        compose.onNodeWithText("CQNV-PA57-ED99").assertIsDisplayed()
    }
}

@RunWith(AndroidJUnit4::class)
class InviteLinkTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test
    fun inviteLinkOpensTheDialogThatJoins() {
        // Only a minimal convoy node and its code mapping are stored.
        db().getReference("convoys/cnv_link").setValue(mapOf("id" to "cnv_link", "code" to "CQNV-LK12-LK34", "maxParticipants" to 8))
        db().getReference("convoy_codes/CQNV-LK12-LK34").setValue("cnv_link")
        val me = signIn("lee")
        // The code in the link is in lower case, and the intent names MainActivity by class.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cqnvoy://join/cqnv-lk12-lk34"))
            .setClassName("com.taldenix.cqnvoy", MainActivity::class.java.name)
        val scenario = androidx.test.core.app.ActivityScenario.launch<MainActivity>(link)
        compose.onNodeWithText("Join Convoy Invitation").assertIsDisplayed()
        // A rotation keeps the unanswered prompt; once answered, the next one does not bring it back.
        scenario.recreate()
        compose.onNodeWithText("Join Convoy Invitation").assertIsDisplayed()
        compose.onNodeWithText("Join Convoy").performClick()
        // idle, then waitForIdle, in the same order as sync in the other classes, so the request
        // write is done before it is read.
        idle()
        compose.waitForIdle()
        var status: Any? = null
        db().getReference("convoys/cnv_link/join_requests/${me.id}/status").addListenerForSingleValueEvent(valueOf { status = it.value })
        idle()
        assertEquals("PENDING", status)
        scenario.recreate()
        compose.onNodeWithText("Join Convoy Invitation").assertDoesNotExist()
    }
}
