/*
 * Renders the onboarding input steps for phone, username, name, email and password, each as a
 * composable that fills OnboardingPageTemplate with its fields, an optional error line and one
 * primary button. Apart from PhoneStep's chosen country and local digits, the steps hold no form
 * data: values come in as parameters and edits go back out through change callbacks, so the caller
 * owns the state and passes it back on recomposition. Each step enables its button only when its
 * own length or format check passes. Where a step has a busy flag, setting it disables the button
 * and swaps the button label.
 */
package com.taldenix.cqnvoy.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.localization.LocalLocalization

/**
 * Splits the number into a chosen country and local digits, and reports the joined string ("+",
 * then the dial code, then the digits) to onPhoneChange on every digit edit and every country
 * change, so the caller sees the full international form.
 */
@Composable
fun PhoneStep(
    phone: String,
    onPhoneChange: (String) -> Unit,
    isSending: Boolean = false,
    error: String? = null,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val strings = LocalLocalization.current.strings
    // The country is guessed from the device once, when this step first enters composition. After
    // that only the picker changes it, and a new phone parameter does not reset it.
    var selectedCountry by remember {
        mutableStateOf(detectDeviceCountry(context))
    }
    // The local digits start from the phone parameter when it carries this country's dial code, so
    // a number entered earlier shows again on coming back to this step.
    var phoneNumber by remember { mutableStateOf(phone.removePrefix("+${selectedCountry.dialCode}").takeIf { it != phone } ?: "") }
    // Rebuilt on each recomposition from the current country and digits: dial code 49 with digits
    // 1701234 gives "+491701234", which is 10 characters.
    val fullPhone = "+${selectedCountry.dialCode}$phoneNumber"
    // The primary action pushes fullPhone to the caller before onContinue, so the caller holds
    // exactly the number on screen when it proceeds.
    OnboardingPageTemplate(
        brandName = "CQNVOY.",
        titlePrefix = strings.phoneStepDescription,
        promptContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each callback rebuilds the full number from the part just changed plus the
                // remembered other part. Switching from dial code 49 to 33 with digits 1234567
                // turns "+491234567" into "+331234567". The keyboard's Done key needs the whole
                // string, including "+" and the dial code, to be at least 10 characters. The
                // button counts only the local digits, at least 6. The field is read-only while a
                // code is being sent.
                PhoneInputWithCountryPicker(
                    localNumber = phoneNumber,
                    onLocalNumberChange = { newNumber ->
                        phoneNumber = newNumber
                        onPhoneChange("+${selectedCountry.dialCode}$newNumber")
                    },
                    selectedCountry = selectedCountry,
                    onCountrySelect = { country ->
                        selectedCountry = country
                        onPhoneChange("+${country.dialCode}$phoneNumber")
                    },
                    onDone = {
                        if (fullPhone.length >= 10 && !isSending) onContinue()
                    },
                    readOnly = isSending
                )
                // Shown only while the caller passes a message. This step never clears it itself.
                if (error != null) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp)
                    )
                }
            }
        },
        primaryActionText = if (isSending) strings.sendingCode else strings.continueAction,
        onPrimaryAction = {
            onPhoneChange(fullPhone)
            onContinue()
        },
        isPrimaryEnabled = phoneNumber.length >= 6 && !isSending
    )
}

@Composable
fun UsernameStep(
    username: String,
    onUsernameChange: (String) -> Unit,
    isVerifying: Boolean = false,
    error: String? = null,
    onContinue: () -> Unit
) {
    val strings = LocalLocalization.current.strings
    // While isVerifying is set, the button shows the verifying label and stays disabled, and the
    // keyboard action does nothing, so a second check cannot start from here. The field itself
    // still accepts edits.
    OnboardingPageTemplate(
        brandName = "CQNVOY.",
        titlePrefix = strings.usernameStepDescription,
        promptContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The "@" is drawn as a leading icon and is not part of the value, so the
                // three-character minimum counts only typed characters: "bob" passes and "bo" does
                // not. The keyboard's Next key runs the same check as the button and continues at
                // once instead of moving focus.
                OnboardingTextField(
                    value = username,
                    onValueChange = onUsernameChange,
                    label = strings.username,
                    placeholder = strings.enterUsernamePlaceholder,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    onImeAction = { if (username.length >= 3 && !isVerifying) onContinue() },
                    leadingIcon = { Text(text = "@", color = Color.White.copy(alpha = 0.5f)) }
                )
                if (error != null) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 16.dp, top = 4.dp)
                    )
                }
            }
        },
        primaryActionText = if (isVerifying) strings.verifying else strings.continueAction,
        onPrimaryAction = onContinue,
        isPrimaryEnabled = username.length >= 3 && !isVerifying
    )
}

/**
 * Has no busy or error state. The only rule is a length of at least two characters, spaces
 * included, used by both the button and the keyboard's Next key.
 */
@Composable
fun NameStep(
    name: String,
    onNameChange: (String) -> Unit,
    onContinue: () -> Unit
) {
    val strings = LocalLocalization.current.strings
    OnboardingPageTemplate(
        brandName = "CQNVOY.",
        titlePrefix = strings.nameStepDescription,
        promptContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OnboardingTextField(
                    value = name,
                    onValueChange = onNameChange,
                    label = strings.fullName,
                    placeholder = strings.enterNamePlaceholder,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    onImeAction = { if (name.length >= 2) onContinue() }
                )
            }
        },
        primaryActionText = strings.continueAction,
        onPrimaryAction = onContinue,
        isPrimaryEnabled = name.length >= 2
    )
}

@Composable
fun EmailStep(
    email: String,
    onEmailChange: (String) -> Unit,
    isVerifying: Boolean = false,
    error: String? = null,
    onContinue: () -> Unit
) {
    val strings = LocalLocalization.current.strings
    OnboardingPageTemplate(
        brandName = "CQNVOY.",
        titlePrefix = strings.emailStepDescription,
        promptContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The keyboard action makes the button's check: "@" and ".".
                OnboardingTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    label = strings.email,
                    placeholder = "name@example.com",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                    onImeAction = { if (email.contains("@") && email.contains(".") && !isVerifying) onContinue() }
                )
                if (error != null) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 16.dp, top = 4.dp)
                    )
                }
            }
        },
        primaryActionText = if (isVerifying) strings.verifying else strings.continueAction,
        onPrimaryAction = onContinue,
        isPrimaryEnabled = email.contains("@") && email.contains(".") && !isVerifying
    )
}

/**
 * Both fields are masked and neither sets a keyboard action, so only the primary button moves on.
 * It needs at least six characters and an exact, case-sensitive match: "secret" with "secret"
 * enables it, while "secret" with "Secret" does not.
 */
@Composable
fun PasswordStep(
    password: String,
    onPasswordChange: (String) -> Unit,
    confirmPassword: String,
    onConfirmPasswordChange: (String) -> Unit,
    isCreatingAccount: Boolean = false,
    error: String? = null,
    onContinue: () -> Unit
) {
    val strings = LocalLocalization.current.strings
    
    // While isCreatingAccount is true, the label becomes creatingAccount and the button is
    // disabled, but both fields still accept input.
    OnboardingPageTemplate(
        brandName = "CQNVOY.",
        titlePrefix = strings.passwordStepDescription,
        promptContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Built once per composition of this column and passed to both fields, so the two
                // inputs share one look.
                val textFieldColors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.White.copy(alpha = 0.05f),
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = Color.White,
                    focusedBorderColor = Color.White.copy(alpha = 0.8f),
                    unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.password, color = Color.White.copy(alpha = 0.5f)) },
                    placeholder = { Text(strings.enterPasswordPlaceholder, color = Color.White.copy(alpha = 0.25f)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = textFieldColors
                )
                
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = onConfirmPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.confirmPassword, color = Color.White.copy(alpha = 0.5f)) },
                    placeholder = { Text(strings.repeatPasswordPlaceholder, color = Color.White.copy(alpha = 0.25f)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = textFieldColors
                )
                
                // The only text feedback here comes from the caller. A short or mismatched
                // password just leaves the button disabled, with no message of its own.
                if (error != null) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
        },
        primaryActionText = if (isCreatingAccount) strings.creatingAccount else strings.finishAction,
        onPrimaryAction = onContinue,
        isPrimaryEnabled = password.length >= 6 && password == confirmPassword && !isCreatingAccount
    )
}
