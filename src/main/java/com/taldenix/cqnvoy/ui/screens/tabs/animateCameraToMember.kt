/*
 * Moves the map camera to a convoy member's location at zoom 16.5, a closer view than the
 * destination uses.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun animateCameraToMember(cameraState: CameraState, memberLoc: Pair<Double, Double>) {
    cameraState.animateTo(
        finalPosition = CameraPosition(
            target = Position(memberLoc.second, memberLoc.first),
            zoom = 16.5
        )
    )
}
