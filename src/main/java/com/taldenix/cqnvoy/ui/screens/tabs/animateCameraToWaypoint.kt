/*
 * Moves the map camera to a waypoint's coordinates at zoom 16.5, the same close zoom used for
 * members.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import com.taldenix.cqnvoy.domain.model.Waypoint
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun animateCameraToWaypoint(cameraState: CameraState, wp: Waypoint) {
    cameraState.animateTo(
        finalPosition = CameraPosition(
            target = Position(wp.longitude, wp.latitude),
            zoom = 16.5
        )
    )
}
