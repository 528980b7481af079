/*
 * Lays out the onboarding pages and their white-on-dark text input. OnboardingPageTemplate stacks
 * the brand, a title and a caller-supplied prompt at the top and pins the primary button to the
 * bottom. OnboardingTextField is a single-line outlined field whose styling matches those pages.
 * Callers own all state: the field shows value and reports edits through onValueChange, and the
 * button's enabled state comes from isPrimaryEnabled.
 */
package com.taldenix.cqnvoy.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.ui.components.CqnvoyButton
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.typography

/**
 * One onboarding page: the brand, the step's prompt, its input and the button that moves on.
 */
@Composable
fun OnboardingPageTemplate(
    brandName: String,
    titlePrefix: String,
    promptContent: @Composable () -> Unit,
    primaryActionText: String,
    onPrimaryAction: () -> Unit,
    isPrimaryEnabled: Boolean
) {
    // imePadding comes before the fixed paddings, so the keyboard inset adds to the 24 dp side and
    // 88 dp top margins, and the bottom button rises above the keyboard when it opens.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp).padding(top = 88.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(brandName, color = NowAccent, style = typography.headlineSmall.copy(fontWeight = FontWeight.Black))
        Spacer(Modifier.height(16.dp))
        Text(titlePrefix, color = Color.White.copy(alpha = 0.8f), style = typography.titleMedium)
        Spacer(Modifier.height(24.dp))
        promptContent()
        // The weighted spacer takes all the height left over in the column and pushes the button
        // to the bottom. When the prompt fills the space, the spacer shrinks to zero.
        Spacer(Modifier.weight(1f))
        // The button is enabled by the caller's flag alone, so the page does no check of its own
        // before running onPrimaryAction.
        CqnvoyButton(text = primaryActionText, onClick = onPrimaryAction, enabled = isPrimaryEnabled)
    }
}

/** The onboarding pages' text field, with its keyboard action. */
@Composable
fun OnboardingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    onImeAction: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null
) {
    // KeyboardActions onAny runs onImeAction for whatever action the keyboard reports, so the
    // callback fires even if that differs from imeAction. singleLine makes the Enter key send the
    // action rather than insert a newline. Only focused and unfocused colors are set, and states
    // such as error and disabled keep the Material defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, color = Color.White.copy(alpha = 0.5f)) },
        placeholder = { Text(placeholder, color = Color.White.copy(alpha = 0.25f)) },
        leadingIcon = leadingIcon,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color.White.copy(alpha = 0.05f),
            unfocusedContainerColor = Color.Transparent,
            cursorColor = Color.White,
            focusedBorderColor = Color.White.copy(alpha = 0.8f),
            unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
        )
    )
}
