/*
 * Two Robolectric UI tests on MainActivity. In both, FreshApp has rule order 0, so sign-in state,
 * the database, the router and any permissions are reset before the compose rule launches the
 * activity. HealthCheckTest starts without permissions and checks that the system check sheet
 * appears, stays gone once dismissed, and that granting what it asks for makes the health check
 * pass. TrackingTest signs in, creates a convoy, and follows the tracking service from its start,
 * through a simulated GPS fix that lands in the member's database node, to its stop when the
 * session is ended from Settings.
 */
package com.taldenix.cqnvoy

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.core.health.SystemHealthManager
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.service.ConvoyTrackingService
import com.taldenix.cqnvoy.ui.valueOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HealthCheckTest {
    /**
     * healthy = false skips the permission grants and the battery exemption, so the system check
     * finds problems and its sheet is open at launch.
     */
    @get:Rule(order = 0) val fresh = FreshApp(healthy = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun missingPermissionOpensTheSheetOnceAndGrantingPassesTheCheck() {
        compose.onNodeWithText("SYSTEM & PERMISSIONS CHECK").assertIsDisplayed()
        compose.onNodeWithText("Continue Anyway").performClick()
        compose.waitForIdle()
        // Rebuilding the activity checks that dismissing with Continue Anyway outlives the
        // activity: the assertion after it requires that the sheet does not open a second time.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("SYSTEM & PERMISSIONS CHECK").assertDoesNotExist()

        val app = RuntimeEnvironment.getApplication()
        assertFalse(SystemHealthManager.checkCurrentHealth(app).isAllOptimal)
        // The assertion that follows requires that these three permissions plus the battery
        // exemption are enough for isAllOptimal, without coarse location or contacts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(SystemHealthManager.checkCurrentHealth(app).isAllOptimal)
        assertFalse(SystemHealthManager.shouldPromptHealthCheck(app))
    }
}

@RunWith(AndroidJUnit4::class)
class TrackingTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun enteringStartsTrackingThatSendsFixesAndLeavingStopsIt() {
        val me = signIn("gil")
        val convoy = ConvoyRepository.createConvoy("Tracked", 4, null, null, null)
        idle()
        compose.waitForIdle()
        val app = RuntimeEnvironment.getApplication()
        // Creating the convoy must have started ConvoyTrackingService; nextStartedService takes
        // the recorded start intent, which is reused below to create and start the service by
        // hand.
        val started: Intent = shadowOf(app).nextStartedService
        assertEquals(ConvoyTrackingService::class.java.name, started.component?.className)

        // The service takes the device's fixes (the platform location shadow) to the member's node.
        Robolectric.buildService(ConvoyTrackingService::class.java, started).create().startCommand(0, 1)
        // Location speed is in metres per second: 10 m/s times 3.6 gives the 36.0 km/h asserted
        // for speedKmh.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.5; longitude = 30.5; speed = 10f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
        var node: Map<*, *>? = null
        // valueOf builds the one-shot listener from the lambda; node stays null if nothing is
        // stored at the path, and the !! below then fails the test.
        db().getReference("convoys/${convoy.id}/members/${me.id}/location").addListenerForSingleValueEvent(valueOf { node = it.value as Map<*, *>? })
        idle()
        assertEquals(40.5, (node!!["latitude"] as Number).toDouble(), 1e-9)
        assertEquals(36.0, (node!!["speedKmh"] as Number).toDouble(), 1e-3)
        // The map tab shows too, and still the fix is recorded once.
        assertEquals(1, ConvoyRepository.sessionTrailPoints.size)

        // The session is ended through Settings and then the confirmation's End Session button;
        // the service must then be recorded as stopped.
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("End Cqnvoy Session").performClick()
        compose.onNodeWithText("End Session").performClick()
        idle()
        compose.waitForIdle()
        assertEquals(ConvoyTrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
