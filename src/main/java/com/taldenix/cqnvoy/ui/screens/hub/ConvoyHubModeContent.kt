/*
 * Builds the hub's create and join forms and follows a join request until it succeeds or is
 * refused. hubModeSectionContent keeps the place-pick state, watches ConvoyRepository's active
 * convoy and join-request status, and passes all its state holders to ConvoyHubModeContent.
 * ConvoyHubModeContent draws one of the two forms and writes user input straight back into those
 * holders. Creating goes through onCreateClick and then calls the caller's callback at once.
 * Joining sends the code through onJoinClicked, whose onAction marks the result PENDING so an
 * effect waits for an active convoy or a refusal. Two string helpers turn typed or clipboard text
 * into at most 12 upper-case letters and digits.
 */
package com.taldenix.cqnvoy.ui.screens.hub

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import com.taldenix.cqnvoy.core.nfc.NfcHelper
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.core.localization.localizedTitle
import com.taldenix.cqnvoy.data.service.PlaceSuggestion
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.ui.components.CqnvoyButton
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.components.PlaceAutocompleteTextField
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray300
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray500
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.Bike
import compose.icons.tablericons.Car
import compose.icons.tablericons.Key
import compose.icons.tablericons.Minus
import compose.icons.tablericons.Motorbike
import compose.icons.tablericons.Plus
import compose.icons.tablericons.Rocket
import compose.icons.tablericons.Run
import compose.icons.tablericons.Users
import compose.icons.tablericons.Walk
import kotlinx.coroutines.launch

// The mode-specific content shown inside the AnimatedContent of the hub.
// It draws the create-convoy form or the join-convoy form, depending on the mode.
@Composable
private fun AnimatedContentScope.ConvoyHubModeContent(
    strings: Strings,
    mode: HubMode,
    modeState: MutableState<TravelMode>,
    startInput: MutableState<String>,
    endInput: MutableState<String>,
    endPlace: MutableState<PlaceSuggestion?>,
    endSelected: MutableState<Boolean>,
    participantCount: MutableIntState,
    codeInput: MutableState<String>,
    codeError: MutableState<String?>,
    isJoining: MutableState<Boolean>,
    context: Context,
    onAction: () -> Unit,
) {
    // CREATE draws the mode picker, name, participant count and optional end place; any other
    // HubMode draws the join-by-code form.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (mode) {
            HubMode.CREATE -> {
                // 1. Horizontal mode row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This lambda parameter shadows the outer HubMode parameter; inside the loop
                    // mode is a TravelMode.
                    TravelMode.entries.forEach { mode ->
                        val isSelected = modeState.value == mode
                        // Exhaustive over TravelMode; a new entry must also be added to the
                        // matching when for the leading icon below.
                        val icon = when (mode) {
                            // The row gets one button per entry of TravelMode.entries. Because
                            // this when has no else and covers five entries, the row shows five
                            // equal buttons, each a fifth of the width left after the four 8 dp
                            // gaps (32 dp in all).
                            TravelMode.CAR -> TablerIcons.Car
                            TravelMode.MOTORCYCLE -> TablerIcons.Motorbike
                            TravelMode.BICYCLING -> TablerIcons.Bike
                            TravelMode.RUNNING -> TablerIcons.Run
                            TravelMode.WALKING -> TablerIcons.Walk
                        }
                        // The button label uses the localized title. The name placeholder further
                        // down reads the raw title property instead.
                        val label = mode.localizedTitle(strings)
                        
                        // Animated colors and scale for the selected state
                        val btnBg by animateColorAsState(
                            targetValue = if (isSelected) NowAccent else NowSurfaceVariant,
                            animationSpec = tween(150, easing = FastOutSlowInEasing),
                            label = "modeBtnBg",
                        )
                        // One content color tints both the icon and the label. Both therefore fade
                        // together, over the same 150 ms as the background and border.
                        val btnContent by animateColorAsState(
                            targetValue = if (isSelected) NowBlack else NowGray300,
                            animationSpec = tween(150, easing = FastOutSlowInEasing),
                            label = "modeBtnContent",
                        )
                        // When a button is selected, its border and background are both the
                        // accent. The border only shows as a separate edge on unselected buttons.
                        val btnBorder by animateColorAsState(
                            targetValue = if (isSelected) NowAccent else NowGray800,
                            animationSpec = tween(150, easing = FastOutSlowInEasing),
                            label = "modeBtnBorder",
                        )
                        // The selected button grows to 1.04 with a no-bounce, high-stiffness
                        // spring, so it settles fast without overshoot.
                        val scale by animateFloatAsState(
                            targetValue = if (isSelected) 1.04f else 1.0f,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioNoBouncy,
                                stiffness = Spring.StiffnessHigh,
                            ),
                            label = "modeBtnScale",
                        )

                        // weight(1f) splits the row width evenly across all travel modes.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(64.dp)
                                .graphicsLayer {
                                    // Scaling in graphicsLayer does not change layout, so the
                                    // enlarged selected button overlaps its neighbours instead of
                                    // pushing them. Reading scale inside this block limits each
                                    // frame's update to the layer.
                                    scaleX = scale
                                    scaleY = scale
                                }
                                .clickable { modeState.value = mode },
                            shape = RoundedCornerShape(12.dp),
                            color = btnBg,
                            border = BorderStroke(1.dp, btnBorder),
                        ) {
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // No content description, because the label text below carries the
                                // meaning.
                                Icon(
                                    imageVector = icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = btnContent,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = label,
                                    color = btnContent,
                                    style = typography.labelSmall,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Text(text = strings.convoyName, color = NowGray400, style = typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // The name goes into startInput, which is the caller's nameState. The Create
                // button is enabled only while this text is non-blank, and onCreateClick trims it.
                // For the placeholder, substringBefore returns the whole title when " /" is
                // absent. So a title "A / B" gives "e.g. A Squad", and a title "A" gives the same.
                CqnvoyTextField(
                    value = startInput.value,
                    onValueChange = { startInput.value = it },
                    placeholder = "e.g. ${modeState.value.title.substringBefore(" /")} Squad",
                    leadingIcon = when (modeState.value) {
                        // This uses the same icon mapping as the mode buttons, but keyed by the
                        // selected mode. The field's icon therefore follows the last tapped mode
                        // button.
                        TravelMode.CAR -> TablerIcons.Car
                        TravelMode.MOTORCYCLE -> TablerIcons.Motorbike
                        TravelMode.BICYCLING -> TablerIcons.Bike
                        TravelMode.RUNNING -> TablerIcons.Run
                        TravelMode.WALKING -> TablerIcons.Walk
                    },
                )

                Spacer(Modifier.height(20.dp))
                Text(text = strings.maxParticipants, color = NowGray400, style = typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // The counter is one 56 dp bar. The count and suffix sit on the left, and
                // SpaceBetween pushes the minus and plus buttons to the right edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(NowSurfaceVariant)
                        .border(1.dp, NowGray800, RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = TablerIcons.Users,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = NowGray400,
                        )
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only the number is animated; the suffix text beside it stays still.
                            // The digits use tabular figures ("tnum"), so the width does not
                            // jitter as the count changes.
                            AnimatedContent(
                                targetState = participantCount.intValue,
                                transitionSpec = {
                                    if (targetState > initialState) {
                                        // When the count rises, the new number enters from one
                                        // height above while the old one leaves one height
                                        // downward. Going from 4 to 5, both digits move down.
                                        slideInVertically { height -> -height } + fadeIn() togetherWith
                                                slideOutVertically { height -> height } + fadeOut()
                                    } else {
                                        // When the count falls, the motion reverses: the new
                                        // number rises from below and the old one exits upward.
                                        // With clip = false, the digits can draw outside the box
                                        // while sliding.
                                        slideInVertically { height -> height } + fadeIn() togetherWith
                                                slideOutVertically { height -> -height } + fadeOut()
                                    }.using(
                                        SizeTransform(clip = false)
                                    )
                                },
                                label = "ParticipantsCountAnim",
                            ) { targetCount ->
                                Text(
                                    text = "$targetCount",
                                    color = NowAccent,
                                    fontWeight = FontWeight.Bold,
                                    style = typography.bodyMedium.copy(
                                        fontFeatureSettings = "tnum",
                                    ),
                                    modifier = Modifier.padding(horizontal = 2.dp),
                                )
                            }
                            Text(
                                text = strings.membersCountSuffix,
                                color = NowAccent,
                                style = typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each button has its own scope and Animatable, so one button's bounce
                        // never affects the other's.
                        val scope = rememberCoroutineScope()
                        // remember keeps the same Animatable across recompositions, and every
                        // count change causes one. Without it, a new Animatable at 1 would replace
                        // the one mid-bounce on each redraw.
                        val minusBounceScale = remember { Animatable(1f) }
                        val plusScope = rememberCoroutineScope()
                        val plusBounceScale = remember { Animatable(1f) }

                        // The minus button stays clickable at every value. The > 2 check makes a
                        // tap at 2 do nothing and play no bounce, so the count never drops below
                        // 2. At 3, one tap gives 2, and the button then dims to 40% alpha.
                        Surface(
                            onClick = {
                                if (participantCount.intValue > 2) {
                                    participantCount.intValue -= 1
                                    // A new animateTo on the same Animatable cancels the one
                                    // running, so rapid taps restart the bounce instead of
                                    // queuing.
                                    scope.launch {
                                        // Shrink to 0.82 over 50 ms, then return to 1.0 over 150
                                        // ms: a 200 ms press bounce.
                                        minusBounceScale.animateTo(0.82f, tween(50, easing = FastOutSlowInEasing))
                                        minusBounceScale.animateTo(1.0f, tween(150, easing = FastOutSlowInEasing))
                                    }
                                }
                            },
                            modifier = Modifier
                                .size(36.dp)
                                .graphicsLayer {
                                    scaleX = minusBounceScale.value
                                    scaleY = minusBounceScale.value
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = if (participantCount.intValue > 2) NowGray800 else NowGray800.copy(alpha = 0.4f),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // The tint uses the same > 2 test as the background, so the icon
                                // and its surface dim together at the lower bound.
                                Icon(
                                    imageVector = TablerIcons.Minus,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (participantCount.intValue > 2) Color.White else Color.White.copy(alpha = 0.4f),
                                )
                            }
                        }
                        // This mirrors the minus button with an upper bound. At 49, one tap
                        // reaches 50 and the button dims; further taps change nothing and play no
                        // bounce. A count passed in above 50 can only be lowered.
                        Surface(
                            onClick = {
                                if (participantCount.intValue < 50) {
                                    participantCount.intValue += 1
                                    plusScope.launch {
                                        plusBounceScale.animateTo(0.82f, tween(50, easing = FastOutSlowInEasing))
                                        plusBounceScale.animateTo(1.0f, tween(150, easing = FastOutSlowInEasing))
                                    }
                                }
                            },
                            modifier = Modifier
                                .size(36.dp)
                                .graphicsLayer {
                                    scaleX = plusBounceScale.value
                                    scaleY = plusBounceScale.value
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = if (participantCount.intValue < 50) NowGray800 else NowGray800.copy(alpha = 0.4f),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = TablerIcons.Plus,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (participantCount.intValue < 50) Color.White else Color.White.copy(alpha = 0.4f),
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Text(text = strings.endLocationOptional, color = NowGray400, style = typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // The typed text goes to the caller's destinationState. The pick lives in endPlace
                // and endSelected, which are remembered locally. Each edit clears both, and
                // onPlaceSelected sets both as a pair.
                PlaceAutocompleteTextField(
                    value = endInput.value,
                    onValueChange = {
                        endInput.value = it
                        endPlace.value = null
                        endSelected.value = false
                    },
                    placeholder = strings.searchDestinationPlaceholder,
                    onPlaceSelected = { place ->
                        endPlace.value = place
                        endSelected.value = true
                    },
                )

                Spacer(Modifier.height(36.dp))
                CqnvoyButton(
                    text = strings.createAction,
                    onClick = {
                        val selectedMode = modeState.value
                        val selectedEndPlace = endPlace.value?.takeIf {
                            // A picked place is used only while the field still reads exactly its
                            // fullText; any edit after picking clears endSelected, so typed text
                            // wins over a stale pick.
                            endSelected.value && endInput.value == it.fullText
                        } ?: endInput.value.trim().takeIf { it.isNotBlank() }?.let {
                            PlaceSuggestion(id = "text://$it", fullText = it)
                        }
                        // Typed text without a pick has no coordinates of its own.
                        val pickedPlace = selectedEndPlace?.takeIf { !it.id.startsWith("text://") }
                        onCreateClick(
                            onAction,
                            mutableStateOf(pickedPlace?.latitude),
                            mutableStateOf(pickedPlace?.longitude),
                            mutableStateOf(selectedEndPlace?.fullText.orEmpty()),
                            startInput,
                            participantCount,
                            modeState,
                        )
                    },
                    enabled = startInput.value.isNotBlank(),
                    icon = TablerIcons.Rocket,
                )
            }
            else -> {
                // Static explanation panel for the join form; it holds no state.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = NowSurfaceVariant,
                    border = BorderStroke(1.dp, NowGray800),
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(text = strings.enterConvoyInfoTitle, color = Color.White, fontWeight = FontWeight.SemiBold)
                        // Each bullet text takes weight(1f), so long text wraps beside the dot
                        // rather than pushing past it. Top alignment keeps the dot level with the
                        // first line.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("•", color = NowGray500, style = typography.bodySmall)
                            Text(
                                text = strings.enterConvoyInfo1,
                                color = NowGray500,
                                style = typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("•", color = NowGray500, style = typography.bodySmall)
                            Text(
                                text = strings.enterConvoyInfo2,
                                color = NowGray500,
                                style = typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                // The label names a 12-character code, but the join button below also accepts
                // exactly 8 characters.
                Text(text = strings.enter12CharCode, color = NowGray400, style = typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // The field shows formatConvoyCodeInput's rendering of the stored entry. Every
                // edit comes back through convoyCodeEntry, which keeps only letters and digits,
                // upper-cases them and caps them at 12. So codeInput never holds anything the
                // rendering added. The capitalization option only asks the keyboard for capitals;
                // uppercase() enforces them anyway. Typing also clears any shown error.
                CqnvoyTextField(
                    value = formatConvoyCodeInput(codeInput.value),
                    onValueChange = {
                        codeInput.value = it.convoyCodeEntry()
                        codeError.value = null
                    },
                    placeholder = "CQNV-8X92-MK12",
                    leadingIcon = TablerIcons.Key,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = strings.codeFormatHelp, color = NowGray500, style = typography.bodySmall)
                    // Paste reads through convoyCodeFromClipboard, so a copied invite link can
                    // supply its embedded code. A plain text clip is used as it stands. Either way
                    // the result is normalized by convoyCodeEntry before it replaces the field.
                    Text(
                        text = strings.pasteCodeAction,
                        color = NowAccent,
                        style = typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.clickable {
                            // An empty or unusable clipboard yields null and leaves both the
                            // current code and any error untouched.
                            val pastedCode = context.convoyCodeFromClipboard()?.convoyCodeEntry()
                            if (pastedCode != null) {
                                codeInput.value = pastedCode
                                codeError.value = null
                            }
                        },
                    )
                }
                // The spacer sits inside let, so no gap is reserved when there is no error.
                codeError.value?.let {
                    Spacer(Modifier.height(12.dp))
                    // This error slot shows whatever is in the caller's errorState. That includes
                    // the format message set by the join button and the refusal message written by
                    // hubModeSectionContent.
                    Text(text = it, color = MaterialTheme.colorScheme.error, style = typography.bodySmall)
                }

                Spacer(Modifier.height(36.dp))
                // Only letters and digits count, uppercased, so separators typed or shown by
                // formatting are ignored: "cqnv-8x92-mk12" becomes "CQNV8X92MK12", 12 characters.
                val enteredCode = codeInput.value.filter { it.isLetterOrDigit() }.uppercase()
                // Exactly 8 or 12 characters enable the join button; 9 to 11 or more than 12 keep
                // it disabled.
                val isCodeComplete = enteredCode.length == 8 || enteredCode.length == 12

                // isJoining is the caller's loadingState. hubModeSectionContent keeps it true
                // while a sent request is PENDING, so the button reads as joining until the leader
                // answers.
                CqnvoyButton(
                    text = if (isJoining.value) strings.joiningConvoy else strings.joinAction,
                    onClick = {
                        when (enteredCode.length) {
                            8, 12 -> {
                                // isJoining disables the button and switches its text, so a second
                                // tap cannot start another join while this one runs.
                                isJoining.value = true
                                // Any earlier error is cleared before sending, so an old format or
                                // refusal message does not stay under a new attempt.
                                codeError.value = null
                                // The repository sends a join request; onAction runs once it
                                // is sent, and the leader's answer follows.
                                onJoinClicked(enteredCode, isJoining, codeError, codeInput, onAction, strings)
                            }
                            else -> {
                                // Any length other than 8 or 12 reports a format error instead of
                                // writing convoy state.
                                codeError.value = strings.invalidFormatCode
                            }
                        }
                    },
                    enabled = isCodeComplete && !isJoining.value,
                    icon = TablerIcons.Rocket,
                )
            }
        }
    }
}

/**
 * The hub's mode section: the create or join form, with the join request followed until the
 * leader answers. resultState holds "PENDING" while a sent request waits.
 */
@Composable
internal fun AnimatedContentScope.hubModeSectionContent(
    strings: Strings,
    onConvoyJoinedOrCreated: () -> Unit,
    travelModeState: MutableState<TravelMode>,
    nameState: MutableState<String>,
    countState: MutableIntState,
    codeState: MutableState<String>,
    pickedState: MutableState<String?>,
    errorState: MutableState<String?>,
    destinationState: MutableState<String>,
    resultState: MutableState<String?>,
    context: Context,
    loadingState: MutableState<Boolean>,
    mode: HubMode,
) {
    // These two holders are remembered here rather than passed in. A pick is lost when this
    // section leaves composition, while the typed destination stays in the caller's
    // destinationState.
    val endPlace = remember { mutableStateOf<PlaceSuggestion?>(null) }
    val endSelected = remember { mutableStateOf(false) }
    // collectAsState turns the repository flows into state. A change to the active convoy or the
    // join status recomposes this section and can restart the effect below.
    val activeConvoy by ConvoyRepository.activeConvoy.collectAsState()
    val joinStatus by ConvoyRepository.joinRequestStatus.collectAsState()
    // The effect re-runs when the convoy id, the join status or the result value changes. Writing
    // PENDING is itself such a change, so a convoy that is already active at that moment ends the
    // wait at once.
    LaunchedEffect(activeConvoy?.id, joinStatus, resultState.value) {
        // Outside a pending join the effect returns early. A convoy appearing through the create
        // form, or an unrelated status change, triggers nothing here.
        if (resultState.value != "PENDING") return@LaunchedEffect
        // Success is checked first, so an active convoy ends the wait even if the status also
        // reads DECLINED. Any status other than DECLINED or REMOVED leaves PENDING and the loading
        // state as they are.
        if (activeConvoy != null) {
            // Clearing PENDING makes the restart caused by this write return early, so the
            // callback fires once per request.
            resultState.value = null
            loadingState.value = false
            onConvoyJoinedOrCreated()
        } else if (joinStatus == "DECLINED" || joinStatus == "REMOVED") {
            resultState.value = null
            loadingState.value = false
            // REMOVED is handled the same as DECLINED and shows this same fixed message in the
            // join form's error slot.
            errorState.value = "The convoy leader declined your request."
        }
    }
    Column {
        // A phone held to the leader's reads their invite over NFC.
        if (mode == HubMode.JOIN) NfcHint(strings)
        // The arguments are positional: nameState fills startInput, destinationState fills
        // endInput, countState is the participant count, codeState and errorState serve the code
        // field, and loadingState is isJoining. Several of these share the type
        // MutableState<String>. Reordering either parameter list would therefore still compile but
        // wire the fields to the wrong state.
        ConvoyHubModeContent(
            strings, mode, travelModeState, nameState, destinationState, endPlace, endSelected,
            countState, codeState, errorState, loadingState, context,
            onAction = {
                if (mode == HubMode.CREATE) {
                    // Create does not wait here, because onCreateClick calls this onAction only
                    // after createConvoy returns.
                    onConvoyJoinedOrCreated()
                } else {
                    // Sent: the button keeps its joining state until the leader answers.
                    resultState.value = "PENDING"
                    // Because loadingState is also the form's isJoining, setting it disables the
                    // join button until the effect above clears it.
                    loadingState.value = true
                }
            },
        )
    }
}

/** Typed or pasted text as the code entry keeps it: letters and digits, upper case, at most 12. */
internal fun String.convoyCodeEntry(): String = filter { it.isLetterOrDigit() }.uppercase().take(12)

/** The convoy code on the clipboard, from an invite link or as plain text; null when empty. */
internal fun Context.convoyCodeFromClipboard(): String? {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is read, as text. A missing clip, an item without text, or
    // whitespace-only text all end as null on the next line.
    val text = clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
    if (text.isNullOrBlank()) return null
    // The text is parsed as a URI and set as the data of an empty Intent, so the NFC helper's
    // intent-based extraction also handles a copied invite link. When the helper returns null, the
    // trimmed text itself is returned. At the call site, a pasted "cq nv 8x92" becomes "CQNV8X92",
    // which has 8 characters and enables join.
    return NfcHelper.extractConvoyCodeFromIntent(Intent().apply { data = Uri.parse(text) }) ?: text
}
