// Stand-in for maplibre-compose's map composable (a native renderer that cannot run here): draws a
// plain placeholder surface with the camera's target, and the map content on top of it.
package org.maplibre.compose.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.util.Locale
import org.maplibre.compose.camera.CameraState

@Composable
fun MaplibreMap(
    modifier: Modifier = Modifier,
    cameraState: CameraState,
    content: @Composable BoxScope.() -> Unit = {},
) {
    Box(modifier = modifier.background(Color(0xFF1B2A22))) {
        val target = cameraState.position.target
        Text(
            text = String.format(Locale.US, "MAP %.4f, %.4f", target.latitude, target.longitude),
            color = Color(0xFF9FD4B0),
            modifier = Modifier.align(Alignment.BottomStart),
        )
        content()
    }
}
