/*
 * Shows a convoy on a MapLibre map with its members, shared route and waypoints. It lets the user
 * set or clear the route and add or remove waypoints through ConvoyRepository. MapTab keeps its UI
 * state in remembered MutableState objects and passes several of them, with the coroutine scope
 * and camera state, into helpers such as MapTabMemberItem and the route broadcast functions.
 * myLocation is also written by MapTabLocationCallback while location updates run. Updates start
 * only when a location permission is held and end through the DisposableEffect's result when the
 * tab leaves composition. MapTabMemberContent and MapTabRouteStepContent draw one member chip and
 * one direction row.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.domain.model.RouteStep
import com.taldenix.cqnvoy.ui.components.CqnvoyButton
import com.taldenix.cqnvoy.ui.components.CqnvoyCard
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.components.PlaceAutocompleteTextField
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowError
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.CurrentLocation
import compose.icons.tablericons.EyeOff
import compose.icons.tablericons.MapPin
import compose.icons.tablericons.Route
import compose.icons.tablericons.Trash
import compose.icons.tablericons.X
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.rememberCameraState
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.spatialk.geojson.Position

/** Keeps this device's last fix for the map; the tracking service records the fixes. */
internal class MapTabLocationCallback(
    private val myLocation: MutableState<Pair<Double, Double>?>,
) : LocationCallback() {
    /**
     * Runs on the looper given at registration. Only the newest fix of a batch is kept; a batch
     * without a location leaves the previous value. Writing the MutableState recomposes MapTab
     * with the new position.
     */
    override fun onLocationResult(result: LocationResult) {
        val fix = result.lastLocation ?: return
        myLocation.value = fix.latitude to fix.longitude
    }
}

/**
 * The convoy's map: members, waypoints, destination and the shared route, with the member strip,
 * route setting by search or pin, the turn-by-turn list and waypoints.
 */
@Composable
fun MapTab(convoy: Convoy) {
    val strings = LocalLocalization.current.strings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by ConvoyRepository.currentUser.collectAsState()
    val currentUserId = user?.id.orEmpty()
    // Seeded once from the repository's last known location, so the map has a position before the
    // first fix arrives; after that the callback updates it.
    val myLocation = remember { mutableStateOf(ConvoyRepository.lastKnownLocation) }
    val selectedMember = remember { mutableStateOf<ConvoyMember?>(null) }
    val showSetRouteDialog = remember { mutableStateOf(false) }
    val isCalculatingRoadRoute = remember { mutableStateOf(false) }
    val isRouteDismissedLocally = remember { mutableStateOf(false) }
    val chosenDestLat = remember { mutableStateOf<Double?>(null) }
    val chosenDestLng = remember { mutableStateOf<Double?>(null) }
    val routeQuery = remember { mutableStateOf("") }
    val waypointTitle = remember { mutableStateOf("") }

    // Initial camera target, taken from the first that exists: this device's fix, the convoy
    // destination, then a fixed fallback coordinate. Pairs here are (latitude, longitude).
    val start = myLocation.value ?: convoy.destination?.let { it.latitude to it.longitude } ?: (41.0082 to 28.9784)
    // Position takes longitude first, hence the swap; start is used here only as the initial
    // camera position.
    val cameraState = rememberCameraState(CameraPosition(target = Position(start.second, start.first), zoom = 14.0))
    // Used for recentering and as the route origin. It is the live fix, else this user's stored
    // member location, else start, so it is never null but may be the fallback coordinate.
    val myLoc = myLocation.value ?: convoy.members[currentUserId]?.location?.let { it.latitude to it.longitude } ?: start

    // Fixes arrive while the map shows; the callback is removed when it leaves.
    DisposableEffect(Unit) {
        // Either fine or coarse permission is enough. With both denied, no request is made and the
        // map runs without a live fix.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            val callback = MapTabLocationCallback(myLocation)
            // A high-accuracy request every 2000 ms, delivered on the main looper so the callback
            // can write Compose state directly.
            client.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L).build(), callback, Looper.getMainLooper())
            // Returned as the effect's result, so it runs when the tab leaves composition; it gets
            // the same client and callback that were registered.
            MapTabLocationDispose(client, callback)
        } else {
            MapTabNoopDispose()
        }
    }
    // Selecting a member moves the camera to them.
    LaunchedEffect(selectedMember.value) {
        // Keyed on the selected member, so choosing the same member again does not rerun this. A
        // member with no location leaves the camera where it is.
        val member = selectedMember.value ?: return@LaunchedEffect
        // For this device's own chip, the live fix is preferred over the stored member location.
        val loc = if (member.userId == currentUserId) myLocation.value else null
        (loc ?: member.location?.let { it.latitude to it.longitude })?.let { animateCameraToMember(cameraState, it) }
    }

    // Dismissing hides the route only on this device; it stays in the convoy until it is cleared.
    val route = convoy.activeRoute?.takeIf { !isRouteDismissedLocally.value }
    // Leader first, because compareByDescending puts true before false, then by display name.
    val members = convoy.members.values.sortedWith(compareByDescending<ConvoyMember> { it.isLeader }.thenBy { it.displayName })
    // Oldest waypoint first.
    val waypoints = convoy.waypoints.values.sortedBy { it.timestamp }
    // Row builder for the member strip below. It indexes this sorted list, so its indexes match
    // the keys and content types computed from the same list.
    val memberItem = MapTabMemberItem(members, currentUserId, scope, cameraState, myLocation, selectedMember)

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(convoy.name, color = NowAccent, style = typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Text(convoy.code, color = NowGray400, style = typography.bodySmall)
        }
        item {
            Box {
                MaplibreMap(modifier = Modifier.fillMaxWidth().height(260.dp), cameraState = cameraState) {
                    Column(modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                        convoy.destination?.let { Text("${strings.destinationLabel}: ${it.name}", color = NowAccent, style = typography.labelSmall) }
                        Text("${convoy.waypoints.size} ⚑ • ${convoy.members.size} ${strings.membersCount}", color = NowAccent, style = typography.labelSmall)
                    }
                }
                // Recenters on myLoc as computed in this composition, including its fallbacks.
                IconButton(
                    onClick = { scope.launch { animateCameraToMember(cameraState, myLoc) } },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).background(NowSurfaceVariant, CircleShape)
                ) { Icon(TablerIcons.CurrentLocation, contentDescription = strings.recenterAction, tint = NowAccent) }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are keyed by userId, so each keeps its identity when the sort order
                // shifts.
                items(
                    members.size,
                    key = MapTabItemKey({ (it as ConvoyMember).userId }, members),
                    contentType = MapTabItemContentType(DefaultContentType, members)
                ) { index -> memberItem(this, index) }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CqnvoyButton(strings.setRouteAction, { showSetRouteDialog.value = true }, modifier = Modifier.weight(1f), icon = TablerIcons.Route)
                CqnvoyButton(
                    strings.dropPinAction,
                    {
                        // Set before launching so the busy state shows at once. The route target
                        // is the current camera centre, not a tapped point.
                        isCalculatingRoadRoute.value = true
                        // Main: the broadcast ends with a toast, which needs the main thread.
                        scope.launch(Dispatchers.Main) {
                            // Read inside the coroutine, so this is the centre when the job runs.
                            val target = cameraState.position.target
                            broadcastRoadRouteToTarget(myLoc, target.latitude, target.longitude, strings.pinSelectedPlace, convoy, context,
                                isRouteDismissedLocally, isCalculatingRoadRoute, showSetRouteDialog)
                        }
                    },
                    modifier = Modifier.weight(1f), icon = TablerIcons.MapPin, isPrimary = true
                )
            }
        }
        // Visible while showSetRouteDialog is true. Cancel here resets it, and the broadcast call
        // also receives the state.
        if (showSetRouteDialog.value) {
            item {
                CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(strings.setRouteAction, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    Spacer(Modifier.height(8.dp))
                    PlaceAutocompleteTextField(
                        value = routeQuery.value,
                        onValueChange = { routeQuery.value = it; chosenDestLat.value = null; chosenDestLng.value = null },
                        placeholder = strings.searchDestinationPlaceholder,
                        onPlaceSelected = { chosenDestLat.value = it.latitude; chosenDestLng.value = it.longitude }
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { showSetRouteDialog.value = false }) { Text(strings.cancelAction, color = NowGray400) }
                        // Blocks blank queries and repeat submits while a route is calculating;
                        // during that time the label shows an ellipsis.
                        TextButton(
                            enabled = routeQuery.value.isNotBlank() && !isCalculatingRoadRoute.value,
                            onClick = {
                                isCalculatingRoadRoute.value = true
                                scope.launch(Dispatchers.Main) {
                                    // The chosen coordinates are still null when the user typed
                                    // without picking a suggestion; the call gets the states and
                                    // the trimmed query in either case.
                                    broadcastRoadRouteToDestination(routeQuery.value.trim(), myLoc, context, convoy, chosenDestLat, chosenDestLng,
                                        isRouteDismissedLocally, isCalculatingRoadRoute, showSetRouteDialog)
                                }
                            }
                        ) { Text(if (isCalculatingRoadRoute.value) "…" else strings.broadcastRoute, color = NowAccent) }
                    }
                }
            }
        }
        if (route != null) {
            item {
                CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(strings.liveRoute, color = NowGray400, style = typography.labelSmall)
                            Text(route.destinationName, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                            // Metres become kilometres with one decimal, and seconds become whole
                            // minutes by truncation. For example, 12340 m and 1799 s show as "12.3
                            // km • 29 min". Locale.US keeps a dot as the decimal separator.
                            Text(
                                String.format(Locale.US, "%.1f km • %d min", route.distanceMeters / 1000.0, (route.durationSeconds / 60).toInt()),
                                color = NowGray400, style = typography.bodySmall
                            )
                        }
                        IconButton(onClick = { scope.launch { animateCameraToDestination(cameraState, route.destinationLat, route.destinationLng) } }) {
                            Icon(TablerIcons.MapPin, contentDescription = strings.focusAction, tint = NowAccent)
                        }
                        // Hides the card on this device only; the X button next to it clears the
                        // route for the whole convoy through the repository.
                        IconButton(onClick = { isRouteDismissedLocally.value = true }) {
                            Icon(TablerIcons.EyeOff, contentDescription = "Hide route", tint = NowGray400)
                        }
                        IconButton(onClick = { ConvoyRepository.clearSynchronizedRoute() }) {
                            Icon(TablerIcons.X, contentDescription = "Clear route", tint = NowError)
                        }
                    }
                }
            }
            item { Text(strings.turnByTurnDirections, color = NowGray400, style = typography.labelMedium) }
            // Steps are composed by index without keys, so rows are identified by position in
            // routeSteps.
            val stepItem = MapTabRouteStepItem(route.routeSteps, convoy)
            items(route.routeSteps.size) { index -> stepItem(this, index) }
        }
        item {
            Text(strings.activeWaypointsTitle, color = NowGray400, style = typography.labelMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                CqnvoyTextField(value = waypointTitle.value, onValueChange = { waypointTitle.value = it }, placeholder = "Waypoint", leadingIcon = TablerIcons.MapPin, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = {
                        val target = cameraState.position.target
                        ConvoyRepository.addWaypoint(waypointTitle.value.ifBlank { strings.pinSelectedPlace }, "pin", target.latitude, target.longitude)
                        waypointTitle.value = ""
                    }
                ) { Text(strings.addFriendAction, color = NowAccent) }
            }
        }
        // Waypoint rows follow the timestamp order from above and are not keyed.
        items(waypoints.size) { index ->
            val wp = waypoints[index]
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(wp.title, color = NowAccent, style = typography.bodyMedium)
                    Text(wp.authorName, color = NowGray400, style = typography.bodySmall)
                }
                IconButton(onClick = { scope.launch { animateCameraToWaypoint(cameraState, wp) } }) {
                    Icon(TablerIcons.MapPin, contentDescription = strings.focusAction, tint = NowAccent)
                }
                // Removal goes by waypoint id, so it does not depend on the sorted index.
                IconButton(onClick = { ConvoyRepository.removeWaypoint(wp.id) }) {
                    Icon(TablerIcons.Trash, contentDescription = strings.deleteAction, tint = NowError)
                }
            }
        }
    }
}

/**
 * One member chip: the first letter of the name in a circle, accent-filled for this device, then
 * the name or the you label, and the speed rounded to whole km/h. For example, 57.6 shows as "58
 * km/h". An empty name leaves the circle blank.
 */
@Composable
internal fun MapTabMemberContent(member: ConvoyMember, isMe: Boolean, speedKmh: Float) {
    val strings = LocalLocalization.current.strings
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(28.dp).background(if (isMe) NowAccent else NowSurfaceVariant, CircleShape), contentAlignment = Alignment.Center) {
            Text(member.displayName.take(1).uppercase(), color = if (isMe) NowBlack else NowAccent, style = typography.labelMedium)
        }
        Spacer(Modifier.width(8.dp))
        Column {
            Text(if (isMe) strings.you else member.displayName, color = NowAccent, style = typography.labelMedium.copy(fontWeight = FontWeight.Bold))
            Text(String.format(Locale.US, "%.0f km/h", speedKmh), color = NowGray400, style = typography.labelSmall)
        }
    }
}

/**
 * One direction row. A distance of 1000 m or more shows in km with one decimal, and a shorter one
 * in whole metres: 1500 shows as "1.5 km" and 850 as "850 m". The "arrive" step shows the convoy
 * destination name instead, or nothing when there is no destination.
 */
@Composable
internal fun MapTabRouteStepContent(step: RouteStep, convoy: Convoy) {
    val distance = if (step.distanceMeters >= 1000) String.format(Locale.US, "%.1f km", step.distanceMeters / 1000)
        else String.format(Locale.US, "%.0f m", step.distanceMeters)
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(step.instruction, color = NowAccent, style = typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(if (step.type == "arrive") convoy.destination?.name.orEmpty() else distance, color = NowGray400, style = typography.labelSmall)
    }
}
