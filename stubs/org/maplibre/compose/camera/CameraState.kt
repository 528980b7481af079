// Stand-in for maplibre-compose's camera (the renderer cannot run here): the state keeps the
// camera position that the app moves it to.
package org.maplibre.compose.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.maplibre.spatialk.geojson.Position

data class CameraPosition(
    val target: Position = Position(0.0, 0.0),
    val zoom: Double = 1.0,
)

class CameraState(firstPosition: CameraPosition) {
    var position: CameraPosition by mutableStateOf(firstPosition)

    suspend fun animateTo(finalPosition: CameraPosition) {
        position = finalPosition
    }
}

@Composable
fun rememberCameraState(firstPosition: CameraPosition = CameraPosition()): CameraState =
    remember { CameraState(firstPosition) }
