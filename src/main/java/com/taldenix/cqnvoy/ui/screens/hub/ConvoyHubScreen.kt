/*
 * Shows a screen for choosing between creating and joining a convoy, and on first composition
 * sends the device's last known location to ConvoyRepository if location permission is already
 * granted. A single remembered modeState drives everything. The two toggle halves write it through
 * onCreateToggleClick and onJoinToggleClick. Two AnimatedContent blocks read it to swap the
 * subtitle and the input section. All form inputs live in remembered MutableStates held by
 * ConvoyHubScreen and are handed, with the selected mode, to hubModeSectionContent. Entering JOIN
 * slides the section in from the right, and going back to CREATE slides it in from the left.
 */
package com.taldenix.cqnvoy.ui.screens.hub

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray300
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.NowWhite
import com.taldenix.cqnvoy.ui.theme.typography
import com.google.android.gms.location.LocationServices
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.MutableState
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.ui.theme.NowGray400

/**
 * The mode argument seeds modeState only at first composition, because it is remembered without a
 * key. If a caller later passes a different mode, the current selection stays as it is. When
 * onBack is null, no back button is drawn.
 */
@Composable
fun ConvoyHubScreen(
    mode: HubMode = HubMode.CREATE,
    onBack: (() -> Unit)? = null,
    onConvoyJoinedOrCreated: () -> Unit
) {
    // This is a composition local read, so the screen recomposes with new text when the provided
    // localization changes.
    val strings = LocalLocalization.current.strings
    // This one context serves the permission checks, the location client and the mode section
    // content.
    val context = LocalContext.current

    // Push the last known location once if location permission is already granted
    LaunchedEffect(Unit) {
        // Either fine or coarse permission is enough. No permission is requested here, so if
        // neither is granted nothing is sent. The effect is keyed on Unit, so it runs once each
        // time the screen enters composition, not on recomposition.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // The client is created inside the effect, so it exists only while the location
            // request is made.
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            // The try only covers the synchronous call that starts the request. The success
            // listener runs later, outside this block.
            try {
                // lastLocation can deliver null when no fix is cached. In that case the let block
                // is skipped and ConvoyRepository is not updated.
                fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
                    location?.let {
                        // Speed is reported in m/s; convert to km/h
                        val initialSpeed = it.speed * 3.6f
                        // A speed of 10 m/s becomes 10 × 3.6 = 36 km/h before it is
                        // stored.
                        ConvoyRepository.updateMyLocation(
                            it.latitude,
                            it.longitude,
                            it.bearing,
                            initialSpeed
                        )
                    }
                }
            } catch (e: SecurityException) {
                // A SecurityException is logged and the screen carries on without an initial
                // location.
                e.printStackTrace()
            }
        }
    }
    
    // Selected hub mode, initialised from the mode parameter
    val modeState = remember { mutableStateOf(mode) }
    
    // Form inputs
    val nameState = remember { mutableStateOf("") }
    // These form states sit above both AnimatedContent blocks rather than inside the mode content.
    // Because of that, text typed in one mode survives switching to the other and back. Both the
    // entering and exiting copies also read the same values while the transition runs.
    val countState = remember { mutableIntStateOf(10) }
    val codeState = remember { mutableStateOf("") }
    val pickedState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val memberNameState = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    val resultState = remember { mutableStateOf<String?>(null) }
    // Travel mode starts as CAR until the user picks another one in the section content.
    val travelModeState = remember { mutableStateOf(TravelMode.CAR) }

    // Modifier order matters here. The black background is drawn before the status bar, navigation
    // bar and keyboard insets are applied, so it also fills behind the system bars. The 24 dp
    // horizontal padding is applied last, inside those insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp)
    ) {
        // Vertical scrolling keeps the lower fields reachable when imePadding shrinks the space
        // while the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The back button is shown only when a callback is supplied. Otherwise a fixed spacer
            // keeps the header away from the top edge.
            if (onBack != null) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.padding(bottom = 8.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = NowWhite
                    )
                }
            } else {
                // This spacer is 32 dp tall, which is less than a 48 dp IconButton plus its 8 dp
                // bottom padding. So the header sits higher when there is no back button.
                Spacer(modifier = Modifier.height(32.dp))
            }

            // Localized header in the accent color
            Text(
                text = strings.convoyHub,
                color = NowAccent,
                style = typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold
                )
            )

            // Small gap between the header and the animated subtitle.
            Spacer(modifier = Modifier.height(4.dp))

            // Subtitle animates when the selected mode changes
            AnimatedContent(
                targetState = modeState.value,
                transitionSpec = {
                    hubSubtitleTransition()
                },
                label = "HubSubtitleAnimation"
            ) { targetMode ->
                hubSubtitleContent(strings, targetMode)
            }

            Spacer(modifier = Modifier.height(28.dp))

            // ─── Toggle Switch Selector ───
            val createBgColor by animateColorAsState(
                targetValue = if (modeState.value == HubMode.CREATE) NowAccent else NowSurfaceVariant,
                animationSpec = tween(250),
                label = "createBgColor"
            )
            // All four colours animate over 250 ms from the same modeState. The selected half gets
            // an accent background with black text, and the other gets the surface variant with
            // gray text. For example, switching to JOIN fades the create half to
            // NowSurfaceVariant/NowGray300 while the join half fades to NowAccent/NowBlack.
            val createTextColor by animateColorAsState(
                targetValue = if (modeState.value == HubMode.CREATE) NowBlack else NowGray300,
                animationSpec = tween(250),
                label = "createTextColor"
            )
            val joinBgColor by animateColorAsState(
                targetValue = if (modeState.value == HubMode.JOIN) NowAccent else NowSurfaceVariant,
                animationSpec = tween(250),
                label = "joinBgColor"
            )
            val joinTextColor by animateColorAsState(
                targetValue = if (modeState.value == HubMode.JOIN) NowBlack else NowGray300,
                animationSpec = tween(250),
                label = "joinTextColor"
            )

            // The track has 12 dp corners and 4 dp of inner padding, and each half clips to 8 dp
            // corners, so the highlight fits inside the border. Both halves use weight 1f, so each
            // takes half the width left after padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NowSurfaceVariant)
                    .border(1.dp, NowGray800, RoundedCornerShape(12.dp))
                    .padding(4.dp)
            ) {
                // Create Option
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .background(createBgColor)
                        .clickable { onCreateToggleClick(modeState) },
                    contentAlignment = Alignment.Center
                ) {
                    // Label colour follows the animated createTextColor, so it changes along with
                    // the background.
                    Text(
                        text = strings.createConvoy,
                        style = typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = createTextColor
                    )
                }

                // Join Option
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .background(joinBgColor)
                        .clickable { onJoinToggleClick(modeState) },
                    contentAlignment = Alignment.Center
                ) {
                    // Same as the create label, but driven by joinTextColor.
                    Text(
                        text = strings.joinConvoy,
                        style = typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = joinTextColor
                    )
                }
            }

            // The section below animates on modeState. Its content is built by
            // hubModeSectionContent, which receives every form state plus the target mode. The
            // success callback is passed through unchanged.
            Spacer(modifier = Modifier.height(28.dp))

            // ─── Mode-specific input section ───
            AnimatedContent(
                targetState = modeState.value,
                transitionSpec = {
                    hubModeSectionTransition()
                },
                label = "HubModeSectionTransition"
            ) { targetMode ->
                hubModeSectionContent(
                    strings,
                    onConvoyJoinedOrCreated,
                    travelModeState,
                    nameState,
                    countState,
                    codeState,
                    pickedState,
                    errorState,
                    memberNameState,
                    resultState,
                    context,
                    loadingState,
                    targetMode
                )
            }

            // Bottom space so the last field can be scrolled clear of the screen edge.
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

// Subtitle slides in from below and leaves upwards when the mode changes
private fun AnimatedContentTransitionScope<HubMode>.hubSubtitleTransition(): ContentTransform =
    (slideInVertically(animationSpec = tween(220)) { it / 2 } +
        fadeIn(animationSpec = tween(220))) togetherWith
        (slideOutVertically(animationSpec = tween(180)) { -it / 2 } +
            fadeOut(animationSpec = tween(180)))

/**
 * Any mode other than CREATE shows the join subtitle. hubSubtitleTransition brings the new text up
 * from half its height below over 220 ms and sends the old text half its height upward over 180
 * ms. For an 80 px tall line, that means entering from +40 px and leaving toward −40 px.
 */
@Composable
private fun hubSubtitleContent(strings: Strings, mode: HubMode) {
    Text(
        text = if (mode == HubMode.CREATE) strings.createSubtitle else strings.joinSubtitle,
        color = NowGray400,
        style = typography.bodyMedium,
    )
}

/**
 * MutableState uses structural equality by default. Tapping the half that is already selected
 * stores an equal value, so nothing recomposes and no animation plays.
 */
private fun onCreateToggleClick(modeState: MutableState<HubMode>) {
    modeState.value = HubMode.CREATE
}

/**
 * Setting JOIN makes hubModeSectionTransition take its JOIN branch. For a 400 px wide section, the
 * new content enters from 100 px to the right (it / 4) and fades in over 180 ms. The old content
 * slides toward −100 px and fades out in 140 ms.
 */
private fun onJoinToggleClick(modeState: MutableState<HubMode>) {
    modeState.value = HubMode.JOIN
}

// Switching to JOIN slides the content to the left, switching back slides it to the right
private fun AnimatedContentTransitionScope<HubMode>.hubModeSectionTransition(): ContentTransform =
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
