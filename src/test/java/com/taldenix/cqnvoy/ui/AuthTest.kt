/*
 * Walks the sign-up and sign-in screens through the UI, using page and button labels to find the
 * way. It then checks the signed-in user in ConvoyRepository and FirebaseAuth, and the profile
 * stored under users and usernames. register and login type the same fixed password, so an account
 * made by register can be signed into by login. Each button press is followed by sync, which runs
 * idle and then waits for Compose to settle, so the next page exists before its field is typed
 * into.
 */
package com.taldenix.cqnvoy.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.db
import com.taldenix.cqnvoy.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun sync() { idle(); compose.waitForIdle() }

    /**
     * Matches the editable field whose text or label equals the label exactly, so "Password" and
     * "Confirm Password" are never confused.
     */
    private fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    private fun next(button: String) {
        compose.onNodeWithText(button).performClick()
        sync()
    }

    /**
     * Goes through the pages in order: phone, username, full name, email, then the password and
     * its confirmation. The "Continue." and "Finish." labels include the full stop.
     */
    private fun register(username: String, fullName: String, email: String) {
        next("CREATE ACCOUNT")
        type("Phone number", "5551234567")
        next("Continue.")
        type("Username", username)
        next("Continue.")
        type("Full Name", fullName)
        next("Continue.")
        type("Email", email)
        next("Continue.")
        type("Password", "matrix42")
        type("Confirm Password", "matrix42")
        next("Finish.")
    }

    /**
     * The first SIGN IN opens the form from the Welcome screen; the second submits it.
     */
    private fun login(identifier: String) {
        next("SIGN IN")
        type("Username or Email", identifier)
        type("Password", "matrix42")
        next("SIGN IN")
    }

    @Test
    fun registeringThroughTheOnboardingPagesCreatesAccountAndProfile() {
        register("neo", "Neo Anders", "neo@example.com")

        val user = ConvoyRepository.currentUser.value!!
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, user.id)
        // "Neo Anders" splits at the space, so the last name is "Anders".
        assertEquals("Anders", user.lastName)
        var stored: Map<*, *>? = null
        db().getReference("users").child(user.id).addListenerForSingleValueEvent(valueOf { stored = it.value as Map<*, *> })
        // This listener asserts inside its callback, so the check runs only if the callback fires
        // during the sync below. usernames/neo maps the username to the email.
        db().getReference("usernames/neo").addListenerForSingleValueEvent(valueOf { assertEquals("neo@example.com", it.value) })
        sync()
        // The stored number gains a prefix: "+" and one to three digits before the typed
        // 5551234567, as in "+905551234567".
        assertTrue((stored!!["phoneNumber"] as String).matches(Regex("""\+\d{1,3}5551234567""")))
        compose.onNodeWithText("Welcome, @neo").assertIsDisplayed()
    }

    @Test
    fun registeredAccountSignsInByUsernameAndKeepsItsStoredProfile() {
        register("ben", "Ben Ortiz", "ben@example.net")
        val id = ConvoyRepository.currentUser.value!!.id
        // Verification and tier are set under both camelCase and snake_case keys, so the check
        // below holds whichever spelling the profile loads from.
        db().getReference("users/$id").updateChildren(mapOf("isVerified" to true, "is_verified" to true, "premiumTier" to 2, "premium_tier" to 2))
        ConvoyRepository.signOut()
        sync()
        // Signing in by username must resolve to the same uid that registration produced.
        login("ben")
        assertEquals(id, ConvoyRepository.currentUser.value?.id)

        ConvoyRepository.signOut()
        sync()
        login("ben@example.net")
        compose.onNodeWithText("Welcome, @ben").assertIsDisplayed()
        var stored: Map<*, *>? = null
        db().getReference("users/$id").addListenerForSingleValueEvent(valueOf { stored = it.value as Map<*, *> })
        sync()
        // After two sign-ins the stored profile must still carry the values set earlier; the
        // database reads integers back as Long, hence 2L.
        assertEquals(listOf("ben", "Ben", "Ortiz", true, 2L), listOf("username", "firstName", "lastName", "isVerified", "premiumTier").map { stored!![it] })
    }

    @Test
    fun loginWorksAndAWrongPasswordOrEmptyFieldIsRefused() {
        // The account is created directly through FirebaseAuth, skipping onboarding, then signed
        // out so that the Welcome screen shows.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "correct1")
        FirebaseAuth.getInstance().signOut()
        sync()
        next("SIGN IN")
        type("Username or Email", "ana@example.com")
        // With only the identifier typed, the submit button stays disabled.
        compose.onNodeWithText("SIGN IN").assertIsNotEnabled()

        type("Password", "wrong99")
        next("SIGN IN")
        compose.onNodeWithText("The password is invalid", substring = true).assertIsDisplayed()
        // A refused password leaves no current user.
        assertEquals(null, ConvoyRepository.currentUser.value)

        // The wrong password is cleared first, because performTextInput appends to the existing
        // text.
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextClearance()
        type("Password", "correct1")
        next("SIGN IN")
        assertEquals("ana@example.com", ConvoyRepository.currentUser.value?.email)
        compose.onNodeWithText("Welcome, @", substring = true).assertIsDisplayed()
    }
}
