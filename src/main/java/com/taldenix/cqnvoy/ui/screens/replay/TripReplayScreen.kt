/*
 * Replays a recorded trip on a map. scrubberProgress is a fractional index into trailPoints,
 * shared by the frame loop, the slider and the step buttons. Each recomposition interpolates a
 * point from that index, and the point drives both the camera and the coordinate line. Playback
 * runs in an effect keyed on isPlaying and maxIndex, which calls tripReplayFrameCallback once per
 * frame while playing. TripMetrics formats distance, duration, speeds, an optional pace and the
 * squad size into a two-column card.
 */
package com.taldenix.cqnvoy.ui.screens.replay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.domain.model.TrailPoint
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.taldenix.cqnvoy.ui.components.CqnvoyCard
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.PlayerPause
import compose.icons.tablericons.PlayerPlay
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.coroutines.isActive
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.rememberCameraState
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.spatialk.geojson.Position

/**
 * Plays a finished trip back on the map: the marker moves along the trail with play/pause, steps,
 * speed and a scrubber, with the squad beside it and the trip's metrics below.
 */
@Composable
fun TripReplayScreen(tripTelemetry: TripTelemetry, onBack: () -> Unit) {
    val strings = LocalLocalization.current.strings
    val points = tripTelemetry.trailPoints
    // With zero or one trail point, maxIndex is 0, which disables playback, the slider and the
    // play button.
    val maxIndex = (points.size - 1).coerceAtLeast(0)
    // Progress and play state reset when tripId changes, while playbackSpeed is remembered without
    // a key and keeps its value across trips.
    val scrubberProgress = remember(tripTelemetry.tripId) { mutableFloatStateOf(0f) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    var isPlaying by remember(tripTelemetry.tripId) { mutableStateOf(false) }

    // Each frame moves the scrubber by the time since the last one; it loops at the end.
    LaunchedEffect(isPlaying, maxIndex) {
        // Turning isPlaying off restarts the effect under its new key. The old loop is cancelled
        // and the new run returns here at once.
        if (!isPlaying || maxIndex == 0) return@LaunchedEffect
        // The holder is shared with the callback. Seeding it with the current time keeps the first
        // frame from measuring from System.nanoTime's arbitrary origin.
        val lastTime = kotlin.jvm.internal.Ref.LongRef().apply { element = System.nanoTime() }
        val onFrame = tripReplayFrameCallback(lastTime, maxIndex, playbackSpeed, scrubberProgress)
        // withFrameNanos suspends until the next frame. The callback measures elapsed time with
        // System.nanoTime rather than the frame time, and cancellation of the effect ends the
        // loop.
        while (isActive) withFrameNanos(onFrame)
    }

    // Because this reads the progress state here, each write from a frame, a drag or a step
    // recomposes the screen with a new point.
    val current = interpolate(points, scrubberProgress.floatValue)
    // Each member sits 6 dp lower than the one before, so the third member is offset by 12. The
    // initial is the first character in upper case, and it is empty for an empty name.
    val squad = remember(tripTelemetry.tripId) {
        tripTelemetry.participantNames.mapIndexed { i, name ->
            SquadMemberVisual(id = "$i", name = name, initial = name.take(1).uppercase(), staggerOffset = i * 6f)
        }
    }
    // The camera first centres on the trip's destination at zoom 14, before any replay position is
    // known.
    val cameraState = rememberCameraState(
        CameraPosition(Position(tripTelemetry.destinationLng, tripTelemetry.destinationLat), zoom = 14.0)
    )
    // A change of current cancels the previous camera animation and starts a new one toward the
    // point at zoom 15. When there are no points, current is null and the camera stays put.
    LaunchedEffect(current) {
        current?.let { cameraState.animateTo(CameraPosition(target = Position(it.longitude, it.latitude), zoom = 15.0)) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(NowBlack).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { TripReplayIcons.backIcon() }
            Column(modifier = Modifier.weight(1f)) {
                Text(tripTelemetry.convoyName.ifBlank { strings.convoySession }, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TripReplayIcons.statusDot()
                    Spacer(Modifier.width(6.dp))
                    Text(strings.lastConvoyTelemetry, color = NowGray400, style = typography.labelSmall)
                }
            }
        }

        MaplibreMap(modifier = Modifier.fillMaxWidth().height(280.dp), cameraState = cameraState) {
            // The squad rides just behind the marker at the map's centre.
            Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                squad.forEach { member ->
                    Box(
                        modifier = Modifier.offset(y = member.staggerOffset.dp).size(22.dp).background(NowSurfaceVariant, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { Text(member.initial, color = NowAccent, style = typography.labelSmall) }
                }
            }
        }

        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Locale.US keeps the decimal point fixed whatever the device locale is. With no trail
            // points, the not-found string is shown instead.
            Text(
                current?.let { String.format(Locale.US, "%.5f, %.5f • %.1f km/h", it.latitude, it.longitude, it.speedKmh) } ?: strings.noTripsFound,
                color = NowAccent,
                style = typography.bodyMedium,
                modifier = Modifier.testTag("replay_marker")
            )
            // The upper bound is at least 1 so the range is never empty. When maxIndex is 0 the
            // slider is disabled anyway. A drag writes progress directly, and playback goes on
            // from there.
            Slider(
                value = scrubberProgress.floatValue,
                onValueChange = { scrubberProgress.floatValue = it },
                valueRange = 0f..maxIndex.toFloat().coerceAtLeast(1f),
                enabled = maxIndex > 0,
                colors = SliderDefaults.colors(thumbColor = NowAccent, activeTrackColor = NowAccent, inactiveTrackColor = NowGray800),
                modifier = Modifier.testTag("replay_scrubber")
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The step goes back to the previous whole index, so 3.7 becomes 2 and 3.0 becomes
                // 2. The result never drops below 0.
                IconButton(onClick = { scrubberProgress.floatValue = (floor(scrubberProgress.floatValue) - 1f).coerceAtLeast(0f) }) {
                    TripReplayIcons.stepBackIcon()
                }
                IconButton(onClick = { isPlaying = !isPlaying }, enabled = maxIndex > 0) {
                    Icon(
                        if (isPlaying) TablerIcons.PlayerPause else TablerIcons.PlayerPlay,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        tint = NowAccent
                    )
                }
                // The step goes forward to the next whole index, so 3.2 becomes 4, capped at
                // maxIndex. When maxIndex is 0, both step buttons leave progress at 0.
                IconButton(onClick = { scrubberProgress.floatValue = (floor(scrubberProgress.floatValue) + 1f).coerceAtMost(maxIndex.toFloat()) }) {
                    TripReplayIcons.stepForwardIcon()
                }
                Spacer(Modifier.weight(1f))
                // Each tap cycles the speed through 1x, 2x and 4x, and any other value resets to
                // 1. The frame callback reads playbackSpeed on every frame, so a change applies
                // during playback.
                TextButton(onClick = {
                    playbackSpeed.floatValue = when (playbackSpeed.floatValue) { 1f -> 2f; 2f -> 4f; else -> 1f }
                }) { Text("${playbackSpeed.floatValue.toInt()}x", color = NowAccent) }
            }
            TripMetrics(tripTelemetry, strings)
        }
    }
}

@Composable
private fun TripMetrics(trip: TripTelemetry, strings: Strings) {
    // Integer division drops partial minutes, so 125 seconds gives 2 and an end before the start
    // gives 0. A 150-minute trip prints as 2h 30m.
    val durationMin = ((trip.endedAt - trip.startedAt) / 60000L).coerceAtLeast(0L)
    val metrics = mutableListOf(
        strings.metricDistance to String.format(Locale.US, "%.1f km", trip.totalDistanceKm),
        strings.metricDuration to String.format(Locale.US, "%dh %02dm", durationMin / 60, durationMin % 60),
        strings.metricAvgSpeed to String.format(Locale.US, "%.1f km/h", trip.avgSpeedKmh),
        strings.metricTopSpeed to String.format(Locale.US, "%.1f km/h", trip.topSpeedKmh),
    )
    // The two pace rows appear only for pace-based modes, and they are inserted before the squad
    // row.
    if (trip.getMode().isPaceBased) {
        metrics += strings.metricAvgPace to pace(trip.avgSpeedKmh)
        metrics += strings.metricBestPace to pace(trip.topSpeedKmh)
    }
    metrics += strings.metricSquad to "${trip.participantCount}"
    CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
        // Each row holds two metrics. There are always five or seven, so the squad metric sits
        // alone in the last row, and its weighted column takes the full width.
        metrics.chunked(2).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                row.forEach { (label, value) ->
                    Column(modifier = Modifier.weight(1f)) {
                        Text(label, color = NowGray400, style = typography.labelSmall)
                        Text(value, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    }
                }
            }
        }
    }
}

/** Minutes per kilometre at a speed, e.g. 5 km/h gives 12:00 /km. */
private fun pace(speedKmh: Float): String {
    // A speed of zero or below shows dashes instead of dividing by zero.
    if (speedKmh <= 0f) return "--"
    // Fractional seconds are truncated. For example, 12 km/h gives 300 s, printed as 5:00 /km.
    val secondsPerKm = (3600f / speedKmh).toInt()
    return String.format(Locale.US, "%d:%02d /km", secondsPerKm / 60, secondsPerKm % 60)
}

/** The point between two trail points at a fractional index, with the heading towards the next. */
private fun interpolate(points: List<TrailPoint>, progress: Float): InterpolatedPoint? {
    if (points.isEmpty()) return null
    // The index is clamped into the list, so a negative progress uses the first point and progress
    // past the end uses the last one.
    val i = floor(progress).toInt().coerceIn(0, points.size - 1)
    val a = points[i]
    // At the last point, b is the same as a. The result is then that point itself, with a bearing
    // of atan2(0, 0), which is 0.
    val b = points.getOrElse(i + 1) { a }
    // t is the fraction of the way from a to b. For example, progress 3.25 gives i = 3 and t =
    // 0.25.
    val t = (progress - i).coerceIn(0f, 1f)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    // This is the initial great-circle bearing from a to b, in degrees between -180 and 180,
    // measured clockwise from north.
    val bearing = Math.toDegrees(atan2(sin(dLng) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)))
    // Position and speed are interpolated linearly, but the bearing is not. Adding 360 before the
    // modulo maps -90 to 270, so the heading lies in 0 to 360.
    return InterpolatedPoint(
        latitude = a.latitude + (b.latitude - a.latitude) * t,
        longitude = a.longitude + (b.longitude - a.longitude) * t,
        speedKmh = a.speedKmh + (b.speedKmh - a.speedKmh) * t,
        targetBearing = (bearing + 360.0) % 360.0,
    )
}
