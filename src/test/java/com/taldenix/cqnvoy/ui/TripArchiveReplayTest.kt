/*
 * Tests the trip archive list and its replay. Trips are put into the archive through
 * ConvoyRepository, then the list is filtered and trimmed. A trip's trail is then played and
 * scrubbed, with the position read from the replay_marker text. Playback runs per frame, so the
 * play test turns off auto-advance on the compose clock and steps it by hand.
 */
package com.taldenix.cqnvoy.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.taldenix.cqnvoy.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TripArchiveReplayTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun sync() { idle(); compose.waitForIdle() }

    /**
     * Stores a car trip named "Alpine Pass", running from 1,000 to 3,600,000 ms, and the seeded
     * walking trip "Bosphorus Coastal Walk". It then opens the archive from the home button.
     */
    private fun openArchiveWithTwoTrips() {
        ConvoyRepository.saveTripToArchive(TripTelemetry(tripId = "car1", convoyName = "Alpine Pass", travelMode = "car", startedAt = 1_000L, endedAt = 3_600_000L))
        ConvoyRepository.seedTestWalkingTrip()
        sync()
        compose.onNodeWithText("Trip Memory Archive").performClick()
        sync()
    }

    @Test
    fun archiveListsFiltersAndDeletesTrips() {
        openArchiveWithTwoTrips()
        compose.onNodeWithText("Alpine Pass").assertIsDisplayed()
        compose.onNodeWithText("Bosphorus Coastal Walk").assertIsDisplayed()

        // The Walk filter hides the car trip, which is checked both by content description and by
        // text.
        compose.onNodeWithText("Walk").performClick()
        sync()
        assertEquals(0, compose.onAllNodesWithContentDescription("Alpine Pass").fetchSemanticsNodes().size)
        compose.onNodeWithText("Alpine Pass").assertDoesNotExist()

        // Walk is tapped a second time before deleting; the first Delete Trip button is used, then
        // confirmed with Delete.
        compose.onNodeWithText("Walk").performClick()
        compose.onAllNodesWithContentDescription("Delete Trip", substring = true, ignoreCase = true).onFirst().performClick()
        sync()
        compose.onNodeWithText("Delete").performClick()
        sync()
        // Of the two stored trips, one remains.
        assertEquals(1, ConvoyRepository.pastTrips.value.size)
    }

    @Test
    fun replayAdvancesTheMarkerAndTheScrubberMovesIt() {
        openArchiveWithTwoTrips()
        compose.onNodeWithText("Bosphorus Coastal Walk").performClick()
        sync()
        val marker = compose.onNodeWithTag("replay_marker")
        // Before playing, the marker sits at the trail's first point.
        marker.assertTextContains("41.04750, 29.02630", substring = true)

        // Playback asks for every frame, so the clock is driven by hand while it plays.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Play").performSemanticsAction(SemanticsActions.OnClick)
        // Ten rounds of 50 ms each sleep in real time, run idle, and then move the frame clock 50
        // ms, which gives 500 ms of playback in all.
        repeat(10) { Thread.sleep(50); idle(); compose.mainClock.advanceTimeBy(50) }
        compose.onNodeWithContentDescription("Pause").performSemanticsAction(SemanticsActions.OnClick)
        // One more 50 ms frame lets the pause take effect before auto-advance is restored.
        compose.mainClock.advanceTimeBy(50)
        compose.mainClock.autoAdvance = true
        sync()
        val moved = marker.fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        // The marker must have left its start text, which also carries the 4.8 km/h speed.
        assertNotEquals("41.04750, 29.02630 • 4.8 km/h", moved)

        // Setting the scrubber's progress to 10 moves the marker without playing.
        compose.onNodeWithTag("replay_scrubber").performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        sync()
        marker.assertTextContains("41.07150, 29.04350", substring = true)
    }

    @Test
    fun tripWithAnEmptyTrailReplaysWithoutAMarker() {
        // No trail is given, so the trip has nothing to replay.
        ConvoyRepository.saveTripToArchive(TripTelemetry(tripId = "empty", convoyName = "Nowhere", startedAt = 0L, endedAt = 60_000L))
        sync()
        compose.onNodeWithText("Trip Memory Archive").performClick()
        sync()
        compose.onNodeWithText("Nowhere").performClick()
        sync()
        // The marker shows the empty-list message instead of a position, and Play is disabled.
        compose.onNodeWithTag("replay_marker").assertTextContains("No recorded trips match your search")
        compose.onNodeWithContentDescription("Play").assertIsNotEnabled()
    }
}
