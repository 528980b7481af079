/*
 * Renders one convoy member, picked by list index, as a tappable rounded card inside a lazy list.
 * The current user's card gets the accent border, and tapping any card stores that member in the
 * shared selected-member state.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurface

import kotlinx.coroutines.CoroutineScope

import org.maplibre.compose.camera.CameraState

internal class MapTabMemberItem(
    private val items: List<ConvoyMember>,
    private val currentUserId: String,
    private val scope: CoroutineScope,
    private val cameraState: CameraState,
    private val myLocation: MutableState<Pair<Double, Double>?>,
    private val selectedMember: MutableState<ConvoyMember?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val member = items[index]
        // Matching by user id drives both the border colour and the coordinate choice.
        val isMe = member.userId == currentUserId
        // The current user's own device fix takes precedence over the reported location.
        val coords = if (isMe && myLocation.value != null) myLocation.value
        else member.location?.let { it.latitude to it.longitude }
        // A member with no location is given 0 km/h, and coords stays null unless this is the
        // current user with a device fix.
        val speedKmh = member.location?.speedKmh ?: 0f
        // Remembered so recompositions reuse the same click lambda until the member, coordinates,
        // scope or camera state change.
        val onTap =
            remember(member, coords, this.scope, cameraState) {
                {
                    selectedMember.value = member
                }
            }

        Surface(
            onClick = onTap,
            shape = RoundedCornerShape(20.dp),
            color = NowSurface.copy(alpha = 0.92f),
            border = BorderStroke(1.dp, if (isMe) NowAccent else NowGray800),
            content = { MapTabMemberContent(member, isMe, speedKmh) },
        )
    }
}
