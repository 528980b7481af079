package com.taldenix.cqnvoy.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.data.service.PlaceSearchService
import com.taldenix.cqnvoy.data.service.PlaceSuggestion
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray600
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowInfo
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.NowWarning
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.Check
import compose.icons.tablericons.MapPin
import compose.icons.tablericons.Star
import kotlinx.coroutines.delay

/**
 * The app's button: filled accent by default, outlined on the surface colour with isPrimary.
 */
@Composable
fun CqnvoyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    isPrimary: Boolean = false
) {
    val content: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) }
            Text(text, style = typography.labelLarge.copy(fontWeight = FontWeight.Bold))
        }
    }
    val buttonModifier = modifier.fillMaxWidth().height(52.dp)
    if (isPrimary) {
        OutlinedButton(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, NowGray800),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = NowSurfaceVariant, contentColor = NowAccent)
        ) { content() }
    } else {
        Button(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NowAccent,
                contentColor = NowBlack,
                disabledContainerColor = NowGray800,
                disabledContentColor = NowGray400
            )
        ) { content() }
    }
}

/**
 * The app's single-line text field; label or placeholder, and a leading icon under either name.
 */
@Composable
fun CqnvoyTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    icon: ImageVector? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    val shownIcon = leadingIcon ?: icon
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = NowGray600) } },
        leadingIcon = shownIcon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp), tint = NowGray400) } },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = NowSurfaceVariant,
            unfocusedContainerColor = NowSurfaceVariant,
            focusedBorderColor = NowAccent,
            unfocusedBorderColor = NowGray800,
            cursorColor = NowAccent,
            focusedLabelColor = NowAccent,
            unfocusedLabelColor = NowGray400
        )
    )
}

@Composable
fun CqnvoyCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = NowSurfaceVariant,
        border = BorderStroke(1.dp, NowGray800)
    ) {
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

/**
 * A text field that offers places from PlaceSearchService, nearest to the user's last position
 * first. Picking one sets the text to the place and reports it.
 */
@Composable
fun PlaceAutocompleteTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onPlaceSelected: (PlaceSuggestion) -> Unit
) {
    val context = LocalContext.current
    var suggestions by remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    var picked by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(value) {
        if (value.isBlank() || value == picked) {
            suggestions = emptyList()
            return@LaunchedEffect
        }
        delay(300)
        val near = ConvoyRepository.lastKnownLocation ?: (0.0 to 0.0)
        suggestions = PlaceSearchService.search(value, near.first, near.second, context)
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        CqnvoyTextField(value = value, onValueChange = onValueChange, placeholder = placeholder, leadingIcon = TablerIcons.MapPin)
        suggestions.forEach { place ->
            Text(
                text = place.fullText,
                color = Color.White,
                style = typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        picked = place.fullText
                        suggestions = emptyList()
                        onValueChange(place.fullText)
                        onPlaceSelected(place)
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            )
        }
    }
}

/** Round badge of a paid plan. */
@Composable
fun PremiumBadge(size: Dp) = Badge(size, NowWarning, TablerIcons.Star, "Premium")

/** Round badge of a verified user or convoy. */
@Composable
fun VerifiedBadge(size: Dp) = Badge(size, NowInfo, TablerIcons.Check, "Verified")

@Composable
private fun Badge(size: Dp, color: Color, icon: ImageVector, description: String) {
    Box(
        modifier = Modifier.size(size).background(color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(size * 0.6f), tint = NowBlack)
    }
}
