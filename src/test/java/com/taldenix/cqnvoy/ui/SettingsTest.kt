/*
 * Covers the settings screens and what they trigger: profile edits, language, sign-out, ending a
 * convoy and its replay, the NFC invite, QR encoding and the premium plan. Most tests sign in,
 * open a screen by its label, and check both ConvoyRepository and the stored database node. The QR
 * test uses no UI and reads the generated code back with the ZXing decoder.
 */
package com.taldenix.cqnvoy.ui

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.core.qr.QrCodeGenerator
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.db
import com.taldenix.cqnvoy.idle
import com.taldenix.cqnvoy.sync
import com.taldenix.cqnvoy.click
import com.taldenix.cqnvoy.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()



    /**
     * Uses the SETTINGS content description; the tests that run inside a convoy instead tap a
     * "Settings" text.
     */
    private fun openSettings() {
        compose.onNodeWithContentDescription("SETTINGS").performClick()
        compose.sync()
    }

    @Test
    fun editedProfileIsSavedAndShown() {
        val me = signIn("abe")
        openSettings()
        compose.click("Edit Profile")
        // The field is cleared first, since text input appends to the existing first name.
        compose.onNode(hasSetTextAction() and hasText("First Name")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("First Name")).performTextInput("Abraham")
        compose.click("Save")
        // Save updates the in-memory user at once, before any sync.
        assertEquals("Abraham", ConvoyRepository.currentUser.value!!.firstName)
        var stored: Any? = null
        db().getReference("users/${me.id}/firstName").addListenerForSingleValueEvent(valueOf { stored = it.value })
        compose.sync()
        assertEquals("Abraham", stored)
        compose.onNodeWithContentDescription("BACK").performClick()
        compose.sync()
        // Back on the main screen the new name is part of a longer text, hence the substring
        // match.
        compose.onNodeWithText("Abraham", substring = true).assertIsDisplayed()
    }

    @Test
    fun languageSwitchChangesTheTextsAndSurvivesARestart() {
        // Runs signed out, from the Welcome screen.
        openSettings()
        compose.click("App Settings")
        compose.click("Deutsch")
        compose.onNodeWithText("App-Einstellungen").assertIsDisplayed()
        // After the activity is recreated, the German home label shows that the choice outlasted
        // the restart.
        compose.activityRule.scenario.recreate()
        compose.sync()
        compose.onNodeWithText("CQNVOY ERSTELLEN").assertIsDisplayed()
    }

    @Test
    fun signOutClearsTheUser() {
        signIn("bea")
        openSettings()
        compose.click("App Settings")
        compose.click("Log Out")
        assertNull(ConvoyRepository.currentUser.value)
        compose.onNodeWithText("CREATE ACCOUNT").assertIsDisplayed()
    }

    @Test
    fun leaderLeavingFromSettingsEndsTheConvoy() {
        signIn("cody")
        val convoy = ConvoyRepository.createConvoy("Last Ride", 4, null, null, null)
        compose.sync()
        // Inside an active convoy, settings are reached by the "Settings" text.
        compose.onNodeWithText("Settings").performClick()
        compose.sync()
        compose.click("End Cqnvoy Session")
        // The first tap opens the confirmation, and the second ends the session.
        compose.click("End Session")
        assertNull(ConvoyRepository.activeConvoy.value)
        var ended: Any? = null
        db().getReference("convoys/${convoy.id}/isEnded").addListenerForSingleValueEvent(valueOf { ended = it.value })
        compose.sync()
        // Ending stores isEnded = true on the convoy and clears the active convoy locally.
        assertEquals(true, ended)
        compose.onNodeWithText("CREATE CQNVOY").assertIsDisplayed()
    }

    @Test
    fun endingAConvoyWithARecordedTrailOpensItsReplay() {
        signIn("dora")
        ConvoyRepository.createConvoy("Trail Ride", 4, null, null, null)
        // The position set here is the one the replay marker shows later.
        ConvoyRepository.updateMyLocation(41.0, 29.0, 0f, 30f)
        compose.sync()
        compose.click("Settings")
        compose.click("End Cqnvoy Session")
        compose.click("End Session")
        // The replay only appears after time passes on the compose clock; 2,000 ms is enough here.
        compose.mainClock.advanceTimeBy(2_000)
        compose.sync()
        compose.onNodeWithText("Trail Ride").assertIsDisplayed()
        // The marker prints five decimals, so 41.0 shows as 41.00000.
        compose.onNodeWithTag("replay_marker").assertTextContains("41.00000, 29.00000", substring = true)
    }

    @Test
    fun convoySettingsSetTheInviteAsNfcPushMessage() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric reports NFC as present, so a default adapter exists and its shadow records
        // the push message.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        signIn("ezra")
        val convoy = ConvoyRepository.createConvoy("Tap Ride", 4, null, null, null)
        compose.sync()
        compose.click("Settings")
        val message = shadowOf(NfcAdapter.getDefaultAdapter(app)).ndefPushMessage
        // The first NDEF record holds the invite link built from the convoy code.
        assertEquals("cqnvoy://join/${convoy.code}", message.records[0].toUri().toString())
    }

    @Test
    fun qrCodeOfAVersion4TextReadsBackAndALongerTextIsRefused() {
        // The text is 60 characters long: 36 for the link with its query key, plus 24 repeated
        // r's.
        val text = "cqnvoy://join/CQNV-AB12-CD34?convoy=" + "r".repeat(24)
        assertEquals(text, com.google.zxing.qrcode.decoder.Decoder().decode(QrCodeGenerator.encode(text)).text)
        // A 63-character text is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { QrCodeGenerator.encode("r".repeat(63)) }
    }

    @Test
    fun planActivationWithoutAPurchaseLeavesTheTierUnchanged() {
        signIn("dani")
        openSettings()
        compose.click("Premium")
        compose.click("Activate Pro")
        // Runs the main looper for one second so the billing attempt can fail and report.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        compose.sync()
        compose.onNodeWithText("Google Play Billing is unavailable").assertIsDisplayed()
        // The tier stays at 0 because no purchase completed.
        assertEquals(0, ConvoyRepository.currentUser.value!!.premiumTier)
    }
}
