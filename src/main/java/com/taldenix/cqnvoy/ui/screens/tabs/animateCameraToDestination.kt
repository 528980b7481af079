/*
 * Moves the map camera to a destination coordinate at zoom 15, a wider view than the member and
 * waypoint views, and must be called from a coroutine.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun animateCameraToDestination(cameraState: CameraState, destLat: Double, destLng: Double) {
    cameraState.animateTo(
        finalPosition = CameraPosition(
            target = Position(destLng, destLat),
            zoom = 15.0
        )
    )
}
