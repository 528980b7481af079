/*
 * Builds a mode-picker item and the pieces of a stepper counter. ModeItem draws an icon over a
 * one-line label, both tinted from a shared color State that is read during composition, with the
 * label bolded when the item is active. The counter steps keep a press count between 2 and 50.
 * Each step changes the count by one and launches a shrink or grow pulse on an Animatable in the
 * caller's coroutine scope, and the graphics-layer helpers copy that Animatable's value into the
 * layer's scale. countTransition picks the slide direction for an animated count display by
 * comparing the old and new values.
 */
package com.taldenix.cqnvoy.ui.screens.hub

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.cqnvoy.domain.model.TravelMode
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowGray600
import com.taldenix.cqnvoy.ui.theme.typography

import compose.icons.TablerIcons
import compose.icons.tablericons.Minus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both the icon and the text read tintState.value, so a new color recomposes the item. fillMaxSize
 * makes the column take all the space its parent offers, with 8 dp above and below.
 */
@Composable
fun ModeItem(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    tintState: State<Color>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = tintColor(tintState),
        )
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 keeps long labels to a single line, and the 11 sp size overrides
        // labelSmall's size while keeping the rest of that style.
        Text(
            text = label,
            style = typography.labelSmall.copy(
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp,
            ),
            color = tintColor(tintState),
            maxLines = 1,
        )
    }
}

/**
 * Both axes get the same value, so the content scales uniformly about the layer's pivot, which is
 * its centre unless the caller sets another.
 */
private fun GraphicsLayerScope.applyGraphicsScale(state: State<Float>) {
    scaleX = scaleOf(state)
    scaleY = scaleOf(state)
}

private fun TravelMode.select(state: MutableState<TravelMode>) {
    setTravelMode(state, this)
}

private fun onQueryChange(queryState: MutableState<String>, query: String) {
    setQuery(queryState, query)
}

// Uses the forward slide when the value grew and the backward slide otherwise.
private fun AnimatedContentTransitionScope<Int>.countTransition(): ContentTransform {
    // The comparison is strict, so an unchanged value takes the backward slide. The slide runs 150
    // ms and the fade 120 ms, so the fade ends first.
    if (targetState > initialState) {
        // The enter and exit slides take the offset functions below as references, and each one
        // receives the content's full height in pixels.
        return (slideInVertically(tween(150, easing = FastOutSlowInEasing), ::forwardEnterOffset) +
            fadeIn(tween(120))) togetherWith
            (slideOutVertically(tween(150, easing = FastOutSlowInEasing), ::forwardExitOffset) +
                fadeOut(tween(120)))
    }
    return (slideInVertically(tween(150, easing = FastOutSlowInEasing), ::backwardEnterOffset) +
        fadeIn(tween(120))) togetherWith
        (slideOutVertically(tween(150, easing = FastOutSlowInEasing), ::backwardExitOffset) +
            fadeOut(tween(120)))
}

/**
 * The icon is accent-colored only while the count is above 2, the same test decreaseStep uses, so
 * it turns grey exactly when a press would do nothing.
 */
@Composable
private fun DecreaseIcon(pressCount: MutableIntState) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = TablerIcons.Minus,
            contentDescription = "Decrease",
            modifier = Modifier.size(16.dp),
            tint = if (pressCount.value > 2) NowAccent else NowGray600,
        )
    }
}

/**
 * The layer takes whatever value the Animatable holds when it is drawn, so the scale follows the
 * pulse launched by decreaseStep.
 */
private fun GraphicsLayerScope.applyDecreaseScale(scaleDown: Animatable<Float, AnimationVector1D>) {
    scaleX = scaleDown.value
    scaleY = scaleDown.value
}

private fun decreaseStep(pressCount: MutableIntState, scaleDown: Animatable<Float, AnimationVector1D>, scope: CoroutineScope) {
    // The floor is 2: the count only drops while above 2, so 3 becomes 2 and later presses neither
    // change it nor pulse.
    if (pressCountOf(pressCount) > 2) {
        setPressCount(pressCount, pressCountOf(pressCount) - 1)
        // Shrinks to 0.8 and then returns to 1 in sequence. A press during a running pulse
        // restarts it from the current scale, because animateTo cancels the animation in progress.
        scope.launch {
            scaleDown.animateTo(0.8f)
            scaleDown.animateTo(1f)
        }
    }
}

/**
 * This mirrors decreaseStep with a ceiling instead of a floor and a pulse that grows to 1.2 before
 * it settles. The count changes at once, and only the animation runs later in the scope.
 */
private fun increaseStep(pressCount: MutableIntState, scaleUp: Animatable<Float, AnimationVector1D>, scope: CoroutineScope) {
    // The ceiling is 50: 49 becomes 50, and at 50 a press neither counts nor pulses.
    if (pressCountOf(pressCount) < 50) {
        setPressCount(pressCount, pressCountOf(pressCount) + 1)
        scope.launch {
            scaleUp.animateTo(1.2f)
            scaleUp.animateTo(1f)
        }
    }
}

private fun GraphicsLayerScope.applyIncreaseScale(scaleUp: Animatable<Float, AnimationVector1D>) {
    scaleX = scaleUp.value
    scaleY = scaleUp.value
}

private fun tintColor(state: State<Color>): Color = state.value

private fun scaleOf(state: State<Float>): Float = state.value

private fun setTravelMode(state: MutableState<TravelMode>, mode: TravelMode) {
    state.value = mode
}

private fun setQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun pressCountOf(pressCount: MutableIntState): Int = pressCount.intValue

private fun setPressCount(pressCount: MutableIntState, value: Int) {
    pressCount.intValue = value
}

// A growing count enters from above and pushes the old value down; a shrinking one the reverse.
private fun forwardEnterOffset(fullHeight: Int): Int = -fullHeight

/**
 * With a fullHeight of 40 px, a forward change brings the new value in from -40 (above the slot)
 * and sends the old one out to +40 (below it). The backward pair swaps these signs.
 */
private fun forwardExitOffset(fullHeight: Int): Int = fullHeight

private fun backwardEnterOffset(fullHeight: Int): Int = fullHeight

private fun backwardExitOffset(fullHeight: Int): Int = -fullHeight
