/*
 * Shows a full-screen sign-in form that can switch to a three-step registration wizard, with every
 * field, the current step, the loading flag and the error message held in local Compose state.
 * Sign-in trims the identifier and sends it to FirebaseAuth directly when it contains '@';
 * otherwise it first asks ConvoyRepository to resolve it as a username. Registration collects the
 * name, then the username and phone, then the e-mail and password, and only then creates the
 * account. Both paths place a UserProfile in ConvoyRepository before calling onAuthSuccess. The
 * system back gesture and the on-screen back button follow one rule: go back a step inside
 * registration, or leave through onBack.
 */
package com.taldenix.cqnvoy.ui.screens.auth

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.UserProfile
import com.taldenix.cqnvoy.ui.components.CqnvoyButton
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography
import com.google.firebase.auth.FirebaseAuth
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.ArrowRight
import compose.icons.tablericons.At
import compose.icons.tablericons.Check
import compose.icons.tablericons.ChevronLeft
import compose.icons.tablericons.Key
import compose.icons.tablericons.Lock
import compose.icons.tablericons.Login
import compose.icons.tablericons.Mail
import compose.icons.tablericons.Phone
import compose.icons.tablericons.Run
import compose.icons.tablericons.ShieldCheck
import compose.icons.tablericons.User
import compose.icons.tablericons.UserCheck
import kotlin.text.substringBefore

/**
 * initialRegistering picks which view opens first. onAuthSuccess is called only after a profile
 * has been placed in ConvoyRepository. onBack is called when back is pressed on the sign-in view
 * or on registration step 1.
 */
@Composable
fun NowStyleLoginScreen(
    initialRegistering: Boolean = false,
    onAuthSuccess: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps a single FirebaseAuth and CredentialManager across recompositions instead of
    // fetching new ones on every pass.
    val auth = remember { FirebaseAuth.getInstance() }
    val credentialManager = remember { CredentialManager.create(context) }
    val strings = LocalLocalization.current.strings

    // This state is keyed on initialRegistering, so a different value from the caller discards it
    // and reopens the screen in the requested view. The in-screen links change the state but not
    // the key.
    var isRegistering by remember(initialRegistering) { mutableStateOf(initialRegistering) }
    // This state is keyed the same way, so a new initialRegistering value also restarts the wizard
    // at step 1.
    var step by remember(initialRegistering) { mutableIntStateOf(1) } // 1: Name, 2: Username & phone, 3: Email & password
    // isLoading and error are shared by both views. While isLoading is true, the submit buttons
    // are disabled and show progress labels. Editing any field sets error back to null, which
    // hides the message.
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Login Fields
    var loginIdentifier by remember { mutableStateOf("") }
    // The sign-in fields are kept apart from the registration fields, so switching views keeps
    // what was typed in each.
    var loginPassword by remember { mutableStateOf("") }

    // Register Fields
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // This intercepts system back while the screen is shown. For example, from step 3 one press
    // goes to step 2, a second to step 1, and a third calls onBack; on the sign-in view the first
    // press calls onBack.
    BackHandler {
        if (isRegistering && step > 1) {
            step--
        } else {
            onBack()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Back button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This repeats the BackHandler rule exactly, so the two must be changed together or
            // the gesture and the button will behave differently.
            Surface(
                onClick = {
                    if (isRegistering && step > 1) {
                        step--
                    } else {
                        onBack()
                    }
                },
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = NowSurfaceVariant,
                border = BorderStroke(1.dp, NowGray800)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        TablerIcons.ChevronLeft,
                        strings.back,
                        modifier = Modifier.size(20.dp),
                        tint = NowAccent
                    )
                }
            }
        }

        // Box stacks this Column over the back-button Row, and both start at the top. The 48dp
        // spacer pushes the header down, and verticalScroll keeps the lower fields reachable when
        // the content is taller than the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(48.dp))

            // Header
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    TablerIcons.Run,
                    null,
                    modifier = Modifier.size(36.dp),
                    tint = NowAccent
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = strings.appName,
                    style = typography.displaySmall.copy(
                        fontWeight = FontWeight.Black
                    ),
                    color = NowAccent
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // During registration this shows progress. For example, on step 2 it shows
            // strings.step followed by "2/3"; the sign-in view shows the subtitle instead.
            Text(
                text = if (isRegistering) "${strings.step} $step/3" else strings.loginSubtitle,
                style = typography.bodyMedium,
                color = NowGray400
            )

            // Error Display
            error?.let {
                // The spacer sits inside the let block, so no gap is left when error is null.
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = it,
                    style = typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            if (!isRegistering) {
                // --- LOGIN UI ---
                CqnvoyTextField(
                    value = loginIdentifier,
                    onValueChange = { loginIdentifier = it; error = null },
                    label = strings.emailOrUsername,
                    icon = TablerIcons.User
                )
                Spacer(modifier = Modifier.height(16.dp))
                CqnvoyTextField(
                    value = loginPassword,
                    onValueChange = { loginPassword = it; error = null },
                    label = strings.password,
                    icon = TablerIcons.Lock,
                    visualTransformation = PasswordVisualTransformation()
                )
                Spacer(modifier = Modifier.height(24.dp))
                // This is recomputed on every recomposition. A field holding only whitespace
                // counts as blank, and isLoading blocks a second submission while a request is
                // still running.
                val canLogin = !isLoading && loginIdentifier.isNotBlank() && loginPassword.isNotBlank()
                CqnvoyButton(
                    text = if (isLoading) "Signing in..." else strings.login,
                    onClick = {
                        isLoading = true
                        error = null
                        val rawIdentifier = loginIdentifier.trim()
                        val signIn = { authEmail: String ->
                            auth.signInWithEmailAndPassword(authEmail.trim(), loginPassword)
                                .addOnSuccessListener { result ->
                                    isLoading = false
                                    val user = result.user
                                    val profile = UserProfile(
                                        id = user?.uid ?: "",
                                        email = user?.email ?: "",
                                        username = user?.displayName ?: loginIdentifier.substringBefore("@"),
                                    )
                                    // The stored profile is loaded (or, when none is stored, the bare
                                    // one set) before onAuthSuccess() so it is already set when the
                                    // caller reacts to the success.
                                    ConvoyRepository.fetchUserProfileFromDb(profile.id) { stored ->
                                        if (stored == null) ConvoyRepository.setUserProfile(profile)
                                        onAuthSuccess()
                                    }
                                }
                                .addOnFailureListener { e ->
                                    isLoading = false
                                    // localizedMessage can be null, so the fixed text is shown
                                    // instead. The fields keep their contents, so the user can
                                    // correct them and retry.
                                    error = e.localizedMessage ?: "Login failed"
                                }
                        }
                        // Identifiers without '@' are usernames, resolved through the usernames
                        // index; an unknown one is mapped to a virtual e-mail domain for the
                        // Firebase Email/Password provider.
                        if (rawIdentifier.contains("@")) signIn(rawIdentifier)
                        else ConvoyRepository.resolveUsernameToEmail(rawIdentifier) { signIn(it ?: "$rawIdentifier@accounts.example") }
                    },
                    enabled = canLogin,
                    icon = TablerIcons.Login
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Passkey sign-in is not implemented; only a notice is shown.
                CqnvoyButton(
                    text = strings.passkeySignIn,
                    onClick = {
                        Toast.makeText(
                            context,
                            "Passkey sign-in requires a configured WebAuthn provider on the server.",
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    icon = TablerIcons.Key,
                    isPrimary = true
                )

                Spacer(modifier = Modifier.height(32.dp))
                // This resets step to 1 and clears the error, so registration always starts from
                // the name step. Values typed earlier in the registration fields are kept.
                Text(
                    text = strings.noAccount,
                    style = typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    color = NowAccent,
                    modifier = Modifier.clickable { isRegistering = true; step = 1; error = null }
                )

            } else {
                // --- REGISTER UI ---
                when (step) {
                    // Moving between steps only changes step and makes no network call. Next stays
                    // disabled until both names are non-blank.
                    1 -> {
                        CqnvoyTextField(
                            value = firstName,
                            onValueChange = { firstName = it; error = null },
                            label = strings.firstName,
                            icon = TablerIcons.User
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        CqnvoyTextField(
                            value = lastName,
                            onValueChange = { lastName = it; error = null },
                            label = strings.lastName,
                            icon = TablerIcons.UserCheck
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        CqnvoyButton(
                            text = strings.next,
                            onClick = { step = 2 },
                            enabled = firstName.isNotBlank() && lastName.isNotBlank(),
                            icon = TablerIcons.ArrowRight
                        )
                    }
                    // The only check here is that neither field is blank. The phone's format and
                    // the username's availability are not checked before moving on.
                    2 -> {
                        CqnvoyTextField(
                            value = username,
                            onValueChange = { username = it; error = null },
                            label = strings.username,
                            icon = TablerIcons.At
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        CqnvoyTextField(
                            value = phone,
                            onValueChange = { phone = it; error = null },
                            label = strings.phoneNumber,
                            icon = TablerIcons.Phone
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // Two boxes of weight 1f split the row in half, giving Back and Next equal
                        // widths. The same layout is repeated on step 3.
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Box(modifier = Modifier.weight(1f)) {
                                CqnvoyButton(text = strings.back, onClick = { step = 1 }, isPrimary = true, icon = TablerIcons.ArrowLeft)
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Box(modifier = Modifier.weight(1f)) {
                                CqnvoyButton(text = strings.next, onClick = { step = 3 }, enabled = username.isNotBlank() && phone.isNotBlank(), icon = TablerIcons.ArrowRight)
                            }
                        }
                    }
                    // Only this step talks to FirebaseAuth. The e-mail is trimmed just for the
                    // createUserWithEmailAndPassword call.
                    3 -> {
                        CqnvoyTextField(
                            value = email,
                            onValueChange = { email = it; error = null },
                            label = strings.emailOrUsername,
                            icon = TablerIcons.Mail
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        CqnvoyTextField(
                            value = password,
                            onValueChange = { password = it; error = null },
                            label = strings.password,
                            icon = TablerIcons.Lock,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        CqnvoyTextField(
                            value = confirmPassword,
                            onValueChange = { confirmPassword = it; error = null },
                            label = strings.confirmPassword,
                            icon = TablerIcons.ShieldCheck,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Box(modifier = Modifier.weight(1f)) {
                                CqnvoyButton(text = strings.back, onClick = { step = 2 }, isPrimary = true, icon = TablerIcons.ArrowLeft)
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Box(modifier = Modifier.weight(1f)) {
                                // The enabled rule below needs a non-blank e-mail, a password of
                                // at least 6 characters and an exact match with the confirmation.
                                // For example, "abc12" keeps the button disabled, and "abc123"
                                // against "abc123 " does too, because the trailing space differs.
                                CqnvoyButton(
                                    text = if (isLoading) "Registering..." else strings.finish,
                                    onClick = {
                                        isLoading = true
                                        error = null
                                        auth.createUserWithEmailAndPassword(email.trim(), password)
                                            .addOnSuccessListener { result ->
                                                isLoading = false
                                                val user = result.user
                                                // The profile is built from the field values as they
                                                // are held in state when the callback runs. A null
                                                // user leaves the id at its fallback.
                                                val profile = UserProfile(
                                                    id = user?.uid ?: "",
                                                    firstName = firstName,
                                                    lastName = lastName,
                                                    username = username,
                                                    email = email,
                                                    phoneNumber = phone
                                                )
                                                // Unlike sign-in, there is no lookup of a stored
                                                // profile here: the new profile is set directly and
                                                // onAuthSuccess follows at once.
                                                ConvoyRepository.setUserProfile(profile)
                                                onAuthSuccess()
                                            }
                                            .addOnFailureListener { e ->
                                                isLoading = false
                                                error = e.localizedMessage ?: "Registration failed"
                                            }
                                    },
                                    enabled = !isLoading && email.isNotBlank() && password.length >= 6 && password == confirmPassword,
                                    icon = TablerIcons.Check
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))
                // Going back to sign-in leaves step and the registration fields untouched. The
                // link at the bottom of the sign-in view resets step to 1 when registration is
                // opened again.
                Text(
                    text = strings.haveAccount,
                    style = typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    color = NowAccent,
                    modifier = Modifier.clickable { isRegistering = false; error = null }
                )
            }
            // The bottom spacer keeps the last link clear of the screen edge when the column is
            // scrolled to its end.
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}
