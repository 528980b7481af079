/*
 * A five-page sign-up flow: a horizontal pager walks through phone, username, name, email and
 * password steps, and every field is held as remembered state here so values persist while the
 * user pages back and forth. Each step's continue callback only animates the pager to the next
 * page, and the account is created only on the last page, where Firebase Auth uses the collected
 * email and password. On success the typed name is split into first and last parts, the auth
 * display name is set, a UserProfile is handed to ConvoyRepository and onComplete runs. Both the
 * system back gesture and the on-screen button step one page back, and they call onBack only from
 * the first page.
 */
package com.taldenix.cqnvoy.ui.screens.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.UserProfile
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import compose.icons.TablerIcons
import compose.icons.tablericons.ChevronLeft
import kotlinx.coroutines.launch

@Composable
fun NowStyleOnboardingScreen(
    onComplete: () -> Unit,
    onBack: () -> Unit
) {
    // Supplies the password-mismatch message and the back button's content description used below.
    val strings = LocalLocalization.current.strings
    // remember keeps one FirebaseAuth reference across recompositions instead of fetching it on
    // every pass.
    val auth = remember { FirebaseAuth.getInstance() }
    // Pager animations are suspend calls, so the non-suspending callbacks launch them in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()

    // The fields live in this composable rather than in the step composables, so what was typed on
    // one page is still there when the user returns to it.
    var phone                by remember { mutableStateOf("") }
    var username             by remember { mutableStateOf("") }
    var name                 by remember { mutableStateOf("") }
    var email                by remember { mutableStateOf("") }
    var password             by remember { mutableStateOf("") }
    var confirmPassword      by remember { mutableStateOf("") }
    var isLoading            by remember { mutableStateOf(false) }
    // One error slot is shared by the phone, username, email and password steps; null means no
    // error is shown.
    var errorMessage         by remember { mutableStateOf<String?>(null) }

    // The page count is fixed at 5 and must match the pages 0 through 4 handled in the when block
    // below.
    val pagerState = rememberPagerState(pageCount = { 5 })
    val currentPage = pagerState.currentPage

    // Clears the shared error whenever the page changes, so a mismatch shown on page 4 is gone
    // after paging to 3 and back.
    LaunchedEffect(currentPage) { errorMessage = null }

    // Intercepts system back: from page 2 it animates to page 1, and only on page 0 does it
    // delegate to onBack.
    BackHandler {
        if (pagerState.currentPage > 0) {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
        } else onBack()
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = NowBlack,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                when (page) {
                    // Continue goes straight to page 1; no check of the phone value is made in
                    // this composable.
                    0 -> PhoneStep(
                        phone = phone,
                        onPhoneChange = { phone = it },
                        isSending = false,
                        error = errorMessage,
                        onContinue = { scope.launch { pagerState.animateScrollToPage(1) } },
                    )
                    1 -> UsernameStep(
                        username = username,
                        onUsernameChange = { username = it },
                        isVerifying = false,
                        error = errorMessage,
                        onContinue = { scope.launch { pagerState.animateScrollToPage(2) } },
                    )
                    // NameStep receives no error parameter, since nothing on this page sets
                    // errorMessage.
                    2 -> NameStep(
                        name = name,
                        onNameChange = { name = it },
                        onContinue = { scope.launch { pagerState.animateScrollToPage(3) } },
                    )
                    3 -> EmailStep(
                        email = email,
                        onEmailChange = { email = it },
                        isVerifying = false,
                        error = errorMessage,
                        onContinue = { scope.launch { pagerState.animateScrollToPage(4) } },
                    )
                    // isCreatingAccount follows isLoading, so this step can reflect the pending
                    // Firebase request.
                    4 -> PasswordStep(
                        password = password,
                        onPasswordChange = { password = it },
                        confirmPassword = confirmPassword,
                        onConfirmPasswordChange = { confirmPassword = it },
                        isCreatingAccount = isLoading,
                        error = errorMessage,
                        onContinue = {
                            if (password != confirmPassword) {
                                // A mismatch stops here before any network call, and the message
                                // stays until the page changes or a later attempt clears it.
                                errorMessage = strings.passwordsDoNotMatch
                            } else {
                                // Marks loading and clears any earlier error before the
                                // asynchronous call; both listeners below reset isLoading.
                                isLoading = true; errorMessage = null
                                // Only the email is trimmed, so the password is used exactly as
                                // typed, including any leading or trailing spaces.
                                auth.createUserWithEmailAndPassword(email.trim(), password)
                                    .addOnSuccessListener { result ->
                                        val user = result.user
                                        // When result.user is null, uid falls back to an empty
                                        // string and the profile is still built with it.
                                        val uid = user?.uid ?: ""

                                        // Ad Soyad'ı boşlukla bölerek ad ve soyada ayırmaya çalış
                                        val trimmedName = name.trim()
                                        // Example: "Ada  Mae Lovelace" splits on runs of
                                        // whitespace into [Ada, Mae, Lovelace], giving first "Ada"
                                        // and last "Mae Lovelace"; a single word leaves the last
                                        // name as "", and an empty name splits to [""], so the
                                        // first name is "".
                                        val nameComponents = trimmedName.split("\\s+".toRegex())
                                        val firstNamePart = nameComponents.getOrElse(0) { "" }
                                        val lastNamePart = if (nameComponents.size > 1) {
                                            nameComponents.drop(1).joinToString(" ")
                                        } else ""
                                        val trimmedUsername = username.trim()

                                        // Display name olarak tam ismi veya kullanıcı adını belirle
                                        val displayName = if (trimmedName.isNotBlank()) trimmedName else trimmedUsername

                                        // The change request carries only the display name chosen
                                        // just above.
                                        val profileUpdates = UserProfileChangeRequest.Builder()
                                            .setDisplayName(displayName)
                                            .build()
                                        // The safe call skips the update when user is null, and
                                        // the returned task is not chained, so the code below
                                        // continues without waiting for it.
                                        user?.updateProfile(profileUpdates)

                                        // Username, email and phone are trimmed here to match the
                                        // trimmed name parts.
                                        val userProfile = UserProfile(
                                            id = uid,
                                            firstName = firstNamePart,
                                            lastName = lastNamePart,
                                            username = trimmedUsername,
                                            email = email.trim(),
                                            phoneNumber = phone.trim()
                                        )

                                        // The profile is passed to the repository with syncToDb
                                        // set to true before the flow is left.
                                        ConvoyRepository.setUserProfile(userProfile, syncToDb = true)
                                        // Loading is reset before onComplete so the flag is
                                        // cleared when the caller navigates away.
                                        isLoading = false; onComplete()
                                    }
                                    .addOnFailureListener { e ->
                                        isLoading = false
                                        // The error is shown on the password page; the literal
                                        // text is used only when the exception has no localized
                                        // message.
                                        errorMessage = e.localizedMessage ?: "Registration failed"
                                    }
                            }
                        },
                    )
                }
            }

            // ── Back button ──────────────────────────
            Surface(
                onClick = {
                    if (pagerState.currentPage > 0)
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                    else onBack()
                },
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 24.dp, top = 16.dp)
                    .size(40.dp)
                    .align(Alignment.TopStart),
                shape = CircleShape,
                color = NowSurfaceVariant,
                border = BorderStroke(1.dp, NowGray800),
            ) {
                // Centres the 20dp chevron inside the 40dp circular surface.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = TablerIcons.ChevronLeft,
                        contentDescription = strings.back,
                        modifier = Modifier.size(20.dp),
                        tint = NowAccent,
                    )
                }
            }
        }
    }
}
