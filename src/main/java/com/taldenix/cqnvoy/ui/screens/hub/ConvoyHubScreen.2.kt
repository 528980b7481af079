package com.taldenix.cqnvoy.ui.screens.hub

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.typography

/**
 * NONE falls into the else branches below, so before any button is tapped the join subtitle shows
 * alongside the name field.
 */
private enum class HubMode { NONE, CREATE, JOIN }

@Composable
fun ConvoyHubScreen(
    vehicleName: String?,
    viewModel: ConvoyViewModel = hiltViewModel(),
    settingsViewModel: SettingsViewModel = hiltViewModel(),
    navigation: NavigationModel,
) {
    val strings = LocalStrings.current

    var mode by remember { mutableStateOf(HubMode.NONE) }
    var name by remember { mutableStateOf("") }
    var onlineConvoyCount by remember { mutableIntStateOf(0) }
    var lobbyCode by remember { mutableStateOf("") }
    var lobbyStartKmh by remember { mutableStateOf<Double?>(null) }
    var lobbyFinishKmh by remember { mutableStateOf<Double?>(null) }
    var convoyHubResponseText by remember { mutableStateOf("") }
    var showConvoyConflict by remember { mutableStateOf(false) }
    var custom0100Label by remember { mutableStateOf("0-100 km/h") }
    var lobbyTravelMode by remember { mutableStateOf(TravelMode.DRIVING) }

    // Runs once per entry into composition. Each setting made here is undone in onDispose, so
    // leaving the screen marks the app inactive and shows driver guidance again. If
    // convoyUiViewModel() returns null, both guidance calls are skipped.
    DisposableEffect(Unit) {
        viewModel.onVehicleSelected(vehicleName)
        viewModel.setAppActive(true)
        convoyUiViewModel()?.setDriverGuidanceVisible(false)
        onDispose {
            viewModel.setAppActive(false)
            convoyUiViewModel()?.setDriverGuidanceVisible(true)
        }
    }

    // Keyed on navigation, so pop runs when this screen leaves composition and also whenever a
    // different navigation instance is passed in, because a key change disposes the old effect
    // first.
    DisposableEffect(navigation) {
        onDispose {
            navigation.pop()
        }
    }

    // Runs once. The response text is only fetched when no convoys are online; otherwise
    // convoyHubResponseText keeps its initial value.
    LaunchedEffect(Unit) {
        val count = viewModel.getOnlineActiveConvoyCount()
        onlineConvoyCount = count
        if (count == 0) {
            val respectVibe = settingsViewModel.getConvoyHubVibeRespectEnabled()
            val steps = viewModel.getRandomConvoyHubResponse(count, respectVibe)
            convoyHubResponseText = revealConvoyHubResponse(steps, strings)
        }
    }

    val openSettingsAction = { navigation.push(AppRoute.SettingsRoute) }
    // Create and join are no-ops here, and only the two settings entries do anything. This is
    // rebuilt on every recomposition because it is not remembered.
    val voidState = ConvoyUiState.Idle(
        onCreateClick = {},
        onJoinClick = {},
        onAddCar0100Click = { openSettingsAction() },
        onKmhClick = { openSettingsAction() },
        onSwipeBackFromKmh = {},
        onSpeed0100Click = {},
        onSpeed256Click = {},
    )
    SpeedEngineSlotEffect(voidState)

    // Every emission pushes ActiveConvoyRoute whatever its value. Collection lasts until this
    // effect is cancelled, either by leaving composition or by a new viewModel.
    LaunchedEffect(viewModel) {
        viewModel.navigationEvents.collect {
            navigation.push(AppRoute.ActiveConvoyRoute)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Subtitle slides in from below and leaves upwards when the mode changes
            AnimatedContent(
                targetState = mode,
                transitionSpec = {
                    (slideInVertically(animationSpec = tween(220)) { it / 2 } +
                        fadeIn(animationSpec = tween(220))) togetherWith
                        (slideOutVertically(animationSpec = tween(180)) { -it / 2 } +
                            fadeOut(animationSpec = tween(180)))
                },
            ) { mode ->
                Text(
                    text = if (mode == HubMode.CREATE) strings.createSubtitle else strings.joinSubtitle,
                    color = NowGray400,
                    style = typography.bodyMedium,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Equal weights split the row into two halves, less the 12 dp gap.
                Box(modifier = Modifier.weight(1f)) {
                    Button(
                        onClick = { mode = HubMode.CREATE },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(text = strings.createTitle)
                    }
                }
                Box(modifier = Modifier.weight(1f)) {
                    Button(
                        onClick = { mode = HubMode.JOIN },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(text = strings.joinTitle)
                    }
                }
            }

            // Switching to JOIN slides the content to the left, switching back slides it to the right
            AnimatedContent(
                targetState = mode,
                transitionSpec = {
                    if (targetState == HubMode.JOIN) {
                        (slideInHorizontally(animationSpec = tween(220, easing = FastOutSlowInEasing)) { it / 4 } +
                            fadeIn(animationSpec = tween(180, easing = LinearOutSlowInEasing))) togetherWith
                            (slideOutHorizontally(animationSpec = tween(180, easing = FastOutSlowInEasing)) { -it / 4 } +
                                fadeOut(animationSpec = tween(140, easing = FastOutLinearInEasing)))
                    } else {
                        (slideInHorizontally(animationSpec = tween(220, easing = FastOutSlowInEasing)) { -it / 4 } +
                            fadeIn(animationSpec = tween(180, easing = LinearOutSlowInEasing))) togetherWith
                            (slideOutHorizontally(animationSpec = tween(180, easing = FastOutSlowInEasing)) { it / 4 } +
                                fadeOut(animationSpec = tween(140, easing = FastOutLinearInEasing)))
                    }
                },
            ) { targetMode ->
                if (targetMode == HubMode.JOIN) {
                    // Offsets are a quarter of the content width. At 400 px wide, new content
                    // starts 100 px to the right and the old content exits 100 px to the left.
                    OutlinedTextField(
                        value = lobbyCode,
                        onValueChange = { lobbyCode = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Name and lobbyCode are held outside AnimatedContent, so each field keeps its
                    // text when the mode switches back and forth.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
