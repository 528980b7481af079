/*
 * Renders settings as a small in-memory navigator. SettingsTab keeps which sub-screen is open,
 * draws a shared header with a back arrow, and swaps in one of five private composables. Each
 * sub-screen reads the signed-in user from ConvoyRepository.currentUser and sends profile edits,
 * identity data, sign-out and tier changes back through ConvoyRepository calls, whose callbacks
 * write results into local Compose state. The main page also shows the active convoy's invite as a
 * code, a QR image and an NFC push, and lets a leader end the convoy or a member leave it. The
 * premium page hands off to purchasePlan, which runs one Google Play Billing connection from setup
 * to purchase result.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.taldenix.cqnvoy.core.health.SystemHealthManager
import com.taldenix.cqnvoy.core.localization.AppLanguage
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.core.localization.Strings
import com.taldenix.cqnvoy.core.nfc.NfcHelper
import com.taldenix.cqnvoy.core.qr.QrCodeView
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.PremiumTier
import com.taldenix.cqnvoy.ui.components.CqnvoyButton
import com.taldenix.cqnvoy.ui.components.CqnvoyCard
import com.taldenix.cqnvoy.ui.components.CqnvoyTextField
import com.taldenix.cqnvoy.ui.components.PremiumBadge
import com.taldenix.cqnvoy.ui.components.SystemHealthCheckSheet
import com.taldenix.cqnvoy.ui.components.VerifiedBadge
import com.taldenix.cqnvoy.ui.screens.settings.Contributor
import com.taldenix.cqnvoy.ui.screens.settings.OpenSourceLibrary
import com.taldenix.cqnvoy.ui.theme.BURN_IN_PROTECTION_KEY
import com.taldenix.cqnvoy.ui.theme.LocalBurnInProtectionEnabled
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowError
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSuccess
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.ChevronLeft
import compose.icons.tablericons.ChevronRight
import compose.icons.tablericons.Copy
import compose.icons.tablericons.Crown

/**
 * Static list that AboutUs shows in list order, one card per entry.
 */
private val contributors = listOf(
    Contributor(
        name = "Cqnvoy Team",
        roleTitle = "Design & Development",
        description = "Builds and runs Cqnvoy.",
        isCreator = true
    )
)

/**
 * Each entry gives a name, a description, a license and a url; AboutUs prints the last two
 * together on one line.
 */
private val openSourceLibraries = listOf(
    OpenSourceLibrary("Jetpack Compose", "Android's toolkit for native UI", "Apache License 2.0", "https://developer.android.com/jetpack/compose"),
    OpenSourceLibrary("Kotlin Coroutines", "Asynchronous programming for Kotlin", "Apache License 2.0", "https://github.com/Kotlin/kotlinx.coroutines"),
    OpenSourceLibrary("MapLibre", "Open-source map rendering", "BSD 2-Clause", "https://maplibre.org"),
    OpenSourceLibrary("Tabler Icons", "Open-source icon set for Compose", "MIT License", "https://tabler.io/icons"),
    OpenSourceLibrary("OSRM", "Open Source Routing Machine", "BSD 2-Clause", "https://project-osrm.org"),
)

/**
 * Settings, as a screen of its own and as the convoy's SETTINGS tab: the account and the convoy's
 * invite, profile editing, app settings, about us and the premium plans.
 */
@Composable
fun SettingsTab(activeConvoy: Convoy?, onLeaveConvoy: () -> Unit, onBack: () -> Unit) {
    // Held with remember, so the open sub-screen resets to MAIN whenever SettingsTab leaves the
    // composition.
    var subScreen by remember { mutableStateOf(SettingsSubScreen.MAIN) }
    // Two-level back: from any sub-screen it returns to MAIN, and only from MAIN does it call
    // onBack. The system back button and the header arrow share this lambda, so both behave the
    // same.
    val goBack = { if (subScreen == SettingsSubScreen.MAIN) onBack() else subScreen = SettingsSubScreen.MAIN }
    // Always enabled while SettingsTab is composed, so system back never skips past an open
    // sub-screen.
    BackHandler(onBack = goBack)
    val strings = LocalLocalization.current.strings
    // The when is exhaustive over SettingsSubScreen, so a new enum value needs a title here and a
    // branch in the content switch below before the code compiles.
    val title = when (subScreen) {
        SettingsSubScreen.MAIN -> strings.settingsTitle
        SettingsSubScreen.EDIT_PROFILE -> strings.editProfile
        SettingsSubScreen.APP_SETTINGS -> strings.appSettingsTitle
        SettingsSubScreen.ABOUT_US -> strings.aboutUsTitle
        SettingsSubScreen.PREMIUM -> strings.premiumTitle
    }
    // The whole column scrolls vertically, so a sub-screen cannot nest a vertically scrolling lazy
    // list without giving it a bounded height.
    Column(
        modifier = Modifier.fillMaxSize().background(NowBlack).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
    ) {
        Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = goBack) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(TablerIcons.ChevronLeft, contentDescription = strings.back, modifier = Modifier.size(20.dp), tint = NowAccent)
                }
            }
            Text(title, color = NowAccent, style = typography.titleLarge.copy(fontWeight = FontWeight.Bold))
        }
        when (subScreen) {
            // The lambda passed here is the only way to move off MAIN; every other sub-screen
            // returns only through goBack.
            SettingsSubScreen.MAIN -> SettingsMain(activeConvoy, strings, onLeaveConvoy) { subScreen = it }
            SettingsSubScreen.EDIT_PROFILE -> EditProfile(strings)
            // After sign-out AppSettings calls onBack directly, which leaves settings entirely
            // instead of returning to MAIN.
            SettingsSubScreen.APP_SETTINGS -> AppSettings(strings, onSignedOut = onBack)
            SettingsSubScreen.ABOUT_US -> AboutUs(strings)
            SettingsSubScreen.PREMIUM -> Premium(strings)
        }
        Spacer(Modifier.height(32.dp))
    }
}

@Composable
private fun SettingsMain(activeConvoy: Convoy?, strings: Strings, onLeaveConvoy: () -> Unit, open: (SettingsSubScreen) -> Unit) {
    val context = LocalContext.current
    // Collected as state, so the account card redraws when the user changes and disappears while
    // the user is null.
    val user by ConvoyRepository.currentUser.collectAsState()
    var confirmEnd by remember { mutableStateOf(false) }
    // True only when a convoy and a user both exist and the convoy's leaderId equals the user's
    // id; with no signed-in user it is false, so the bottom button offers leaving rather than
    // ending.
    val isLeader = activeConvoy != null && user != null && activeConvoy.leaderId == user?.id
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        user?.let { u ->
            CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the username when both name parts are blank: an empty first
                    // and last name give " ", trim gives "", and ifBlank picks the username. A
                    // first name alone, with an empty last name, loses the trailing space through
                    // trim.
                    Text("${u.firstName} ${u.lastName}".trim().ifBlank { u.username }, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    // The badge depends only on the tier's hasPremiumBadge flag, not on the tier's
                    // position.
                    if (PremiumTier.fromInt(u.premiumTier).hasPremiumBadge) { Spacer(Modifier.width(6.dp)); PremiumBadge(size = 20.dp) }
                    // Either flag alone is enough to show the verified badge.
                    if (u.isVerified || u.isEffectiveCreator) { Spacer(Modifier.width(6.dp)); VerifiedBadge(size = 20.dp) }
                    if (isLeader) {
                        Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The crown needs no description: the "LEADER" text beside it carries the meaning.
                            Icon(TablerIcons.Crown, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color(0xFFFFAA00))
                            Spacer(Modifier.width(4.dp))
                            Text("LEADER", color = Color(0xFFFFAA00), style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold))
                        }
                    }
                }
                // PremiumTier.fromInt runs a second time here, so the header line and the badge
                // above always read the same tier.
                Text("@${u.username} • ${PremiumTier.fromInt(u.premiumTier).displayName}", color = NowGray400, style = typography.bodySmall)
            }
        }
        if (activeConvoy != null) {
            // The join link is built from the convoy code and only feeds the QR image; the NFC
            // push and the copy button use the bare code.
            val inviteLink = "cqnvoy://join/${activeConvoy.code}"
            // While the invite shows, an NFC tap hands the link to the other phone.
            DisposableEffect(activeConvoy.code) {
                (context as? Activity)?.let { NfcHelper.enableActivePush(it, activeConvoy.code) }
                // Runs when the card leaves the composition or when the code changes; in the
                // second case the effect then runs again with the new code, so the push stays tied
                // to the invite on screen. Both calls are skipped when the context is not an
                // Activity.
                onDispose { (context as? Activity)?.let { NfcHelper.disableActivePush(it) } }
            }
            CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                Text(strings.inviteToConvoyTitle, color = NowGray400, style = typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(strings.convoyCodeTitle, color = NowGray400, style = typography.bodySmall)
                        Text(activeConvoy.code, color = NowAccent, style = typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    }
                    // Copies only the convoy code, labelled with the code title, and confirms with
                    // a short toast.
                    IconButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(strings.convoyCodeTitle, activeConvoy.code))
                        Toast.makeText(context, strings.codeCopiedNotice, Toast.LENGTH_SHORT).show()
                    }) {
                        Icon(TablerIcons.Copy, contentDescription = "Copy code", modifier = Modifier.size(18.dp), tint = NowAccent)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The QR image encodes the full join link, not just the code shown above it.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { QrCodeView(data = inviteLink, size = 180.dp) }
                Text(strings.nfcTapReadyDesc, color = NowGray400, style = typography.bodySmall)
            }
        }
        // The four rows only switch subScreen through open; none of them acts on its own.
        SettingsRow(strings.editProfile) { open(SettingsSubScreen.EDIT_PROFILE) }
        SettingsRow(strings.appSettingsTitle) { open(SettingsSubScreen.APP_SETTINGS) }
        SettingsRow(strings.premiumTitle) { open(SettingsSubScreen.PREMIUM) }
        SettingsRow(strings.aboutUsTitle) { open(SettingsSubScreen.ABOUT_US) }
        // Shown only with an active convoy. A leader's tap opens a confirmation dialog first,
        // while a member leaves at once; both paths end in onLeaveConvoy.
        if (activeConvoy != null) {
            CqnvoyButton(
                text = if (isLeader) strings.endConvoySession else strings.leaveConvoyAction,
                onClick = { if (isLeader) confirmEnd = true else onLeaveConvoy() },
                isPrimary = true
            )
        }
    }
    // Drawn outside the Column, but still controlled by confirmEnd. Confirming clears the flag
    // before calling onLeaveConvoy; cancel, dismiss and an outside tap only clear it.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            title = { Text(strings.endConvoyDialogTitle, color = NowAccent) },
            text = { Text(strings.endConvoyDialogDesc, color = NowGray400) },
            confirmButton = {
                TextButton(onClick = { confirmEnd = false; onLeaveConvoy() }) { Text(strings.endSessionConfirm, color = NowError) }
            },
            dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text(strings.cancelAction, color = NowGray400) } },
            containerColor = NowSurfaceVariant
        )
    }
}

@Composable
private fun SettingsRow(label: String, onClick: () -> Unit) {
    // Modifier order matters: clickable comes before padding, so the whole padded row is the touch
    // target, and the background is drawn behind both.
    Row(
        modifier = Modifier.fillMaxWidth().background(NowSurfaceVariant, MaterialTheme.shapes.medium).clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = NowAccent, style = typography.bodyLarge, modifier = Modifier.weight(1f))
        Icon(TablerIcons.ChevronRight, contentDescription = null, tint = NowGray400, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun EditProfile(strings: Strings) {
    val user by ConvoyRepository.currentUser.collectAsState()
    // All five profile fields are seeded once, at first composition, from whatever user is current
    // then. If the user is still null at that point, the fields start empty and stay empty after
    // the user loads, because remember has no key.
    var firstName by remember { mutableStateOf(user?.firstName.orEmpty()) }
    var lastName by remember { mutableStateOf(user?.lastName.orEmpty()) }
    var username by remember { mutableStateOf(user?.username.orEmpty()) }
    var phone by remember { mutableStateOf(user?.phoneNumber.orEmpty()) }
    var avatarUrl by remember { mutableStateOf(user?.avatarUrl.orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    // The identity fields are never prefilled; they always start empty.
    var legalName by remember { mutableStateOf("") }
    var birthday by remember { mutableStateOf("") }
    var idNumber by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    var province by remember { mutableStateOf("") }
    var verificationMessage by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CqnvoyTextField(value = firstName, onValueChange = { firstName = it }, label = strings.firstName)
        CqnvoyTextField(value = lastName, onValueChange = { lastName = it }, label = strings.lastName)
        CqnvoyTextField(value = username, onValueChange = { username = it }, label = strings.username)
        CqnvoyTextField(value = phone, onValueChange = { phone = it }, label = strings.phoneNumber)
        CqnvoyTextField(value = avatarUrl, onValueChange = { avatarUrl = it }, label = "Avatar URL")
        // Sends all five fields together. The callback's first value is ignored and its message is
        // shown as is. Saving needs only a non-blank username; every other field may be blank.
        CqnvoyButton(strings.saveAction, onClick = {
            ConvoyRepository.updateUserProfile(firstName, lastName, username, avatarUrl, phone) { _, msg -> message = msg }
        }, enabled = username.isNotBlank())
        message?.let { Text(it, color = NowSuccess, style = typography.bodySmall) }

        Spacer(Modifier.height(12.dp))
        // A null user counts as not verified, so the heading then shows the verification title.
        Text(if (user?.isVerified == true) strings.identityVerified else strings.identityVerification, color = NowAccent, style = typography.titleMedium)
        CqnvoyTextField(value = legalName, onValueChange = { legalName = it }, label = "Legal name")
        // The date format is only suggested by the label; nothing in this screen parses or checks
        // it.
        CqnvoyTextField(value = birthday, onValueChange = { birthday = it }, label = "Birthday (YYYY-MM-DD)")
        CqnvoyTextField(value = idNumber, onValueChange = { idNumber = it }, label = "ID number")
        CqnvoyTextField(value = country, onValueChange = { country = it }, label = "Country")
        CqnvoyTextField(value = province, onValueChange = { province = it }, label = "Province")
        // Enabled once the legal name and ID number are filled; birthday, country and province may
        // be empty. On success a fixed notice replaces the message, and otherwise the repository's
        // error text is shown.
        CqnvoyButton(strings.identityVerification, onClick = {
            ConvoyRepository.verifyUserIdentity(legalName, birthday, idNumber, country, province) { ok, error ->
                verificationMessage = if (ok) "Submitted for review" else error
            }
        }, enabled = legalName.isNotBlank() && idNumber.isNotBlank(), isPrimary = true)
        verificationMessage?.let { Text(it, color = NowGray400, style = typography.bodySmall) }
    }
}

@Composable
private fun AppSettings(strings: Strings, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val localization = LocalLocalization.current
    // Opened once and remembered; the language choice and the burn-in flag are both stored in this
    // preferences file.
    val prefs = remember { context.getSharedPreferences("cqnvoy_prefs", Context.MODE_PRIVATE) }
    val burnInEnabled = LocalBurnInProtectionEnabled.current
    var showHealth by remember { mutableStateOf(false) }
    // Computed once at first composition, then refreshed only after a permission result and when
    // the system check row is tapped.
    var healthState by remember { mutableStateOf(SystemHealthManager.checkCurrentHealth(context)) }
    // The per-permission results are ignored: any answer triggers a fresh health check and records
    // the current state.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        healthState = SystemHealthManager.checkCurrentHealth(context)
        SystemHealthManager.recordCurrentState(context)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(strings.selectLanguage, color = NowGray400, style = typography.labelMedium)
        // One row per AppLanguage entry, in declaration order; the selected one is drawn with
        // inverted colours.
        AppLanguage.entries.forEach { language ->
            val selected = localization.language == language
            Row(
                modifier = Modifier.fillMaxWidth().background(if (selected) NowAccent else NowSurfaceVariant, MaterialTheme.shapes.medium)
                    .clickable {
                        // The preference keeps the choice across launches, and assigning
                        // localization.language applies it to the current localization object.
                        prefs.edit().putString("app_language_code", language.code).apply()
                        localization.language = language
                    }
                    .padding(14.dp)
            ) {
                Text(language.displayName, color = if (selected) NowBlack else NowAccent, style = typography.bodyLarge)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(strings.oledBurnInTitle, color = NowAccent, style = typography.bodyLarge)
                Text(strings.oledBurnInDesc, color = NowGray400, style = typography.bodySmall)
            }
            // The switch holds no state of its own: it shows LocalBurnInProtectionEnabled and only
            // writes the preference, so it flips only when whatever provides that local picks up
            // the new value.
            Switch(
                checked = burnInEnabled,
                onCheckedChange = { prefs.edit().putBoolean(BURN_IN_PROTECTION_KEY, it).apply() },
                colors = SwitchDefaults.colors(checkedThumbColor = NowBlack, checkedTrackColor = NowAccent, uncheckedTrackColor = NowGray800)
            )
        }
        // The state is re-checked before the sheet opens, so the sheet never shows what was
        // captured at first composition.
        SettingsRow(strings.systemCheckTitle) {
            healthState = SystemHealthManager.checkCurrentHealth(context)
            showHealth = true
        }
        // Signs out and then leaves settings through onSignedOut, in that order.
        CqnvoyButton(strings.logout, onClick = {
            ConvoyRepository.signOut()
            onSignedOut()
        }, isPrimary = true)
    }
    if (showHealth) {
        // The location and notification permission request is shared by both permission callbacks
        // of the sheet.
        val request = {
            permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS))
        }
        // Dismissing hides the sheet and records the current state. The battery and app-settings
        // actions need an Activity and do nothing otherwise.
        SystemHealthCheckSheet(
            healthState = healthState,
            onDismiss = { showHealth = false; SystemHealthManager.recordCurrentState(context) },
            onRequestPermission = request,
            onRequestForegroundServicePermission = request,
            onOpenBatterySettings = { (context as? Activity)?.let { SystemHealthManager.requestBatteryOptimizationExemption(it) } },
            onOpenAppSettings = { (context as? Activity)?.let { SystemHealthManager.openAppSettings(it) } }
        )
    }
}

@Composable
private fun AboutUs(strings: Strings) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(strings.aboutSubtitle, color = NowGray400, style = typography.bodySmall)
        Text(strings.contributorsTitle, color = NowGray400, style = typography.labelMedium)
        contributors.forEach { person ->
            CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                Text(person.name, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text(person.roleTitle, color = NowGray400, style = typography.labelMedium)
                Text(person.description, color = NowGray400, style = typography.bodySmall)
            }
        }
        Text(strings.openSourceLibrariesTitle, color = NowGray400, style = typography.labelMedium)
        Text(strings.openSourceLibrariesDesc, color = NowGray400, style = typography.bodySmall)
        openSourceLibraries.forEach { library ->
            CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                Text(library.name, color = NowAccent, style = typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Text(library.description, color = NowGray400, style = typography.bodySmall)
                // License and url share one line, separated by a bullet.
                Text("${library.license} • ${library.url}", color = NowGray400, style = typography.labelSmall)
            }
        }
    }
}

@Composable
private fun Premium(strings: Strings) {
    val context = LocalContext.current
    val user by ConvoyRepository.currentUser.collectAsState()
    // With no user, the tier comes from fromInt(0).
    val current = PremiumTier.fromInt(user?.premiumTier ?: 0)
    var message by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("${strings.currentPlanPrefix}: ${current.displayName}", color = NowGray400, style = typography.bodyMedium)
        // One card per tier except NONE, in entry order; only PRO gets the popular label.
        PremiumTier.entries.filter { it != PremiumTier.NONE }.forEach { tier ->
            CqnvoyCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tier.displayName, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
                    if (tier == PremiumTier.PRO) Text(strings.popularPlan, color = NowSuccess, style = typography.labelSmall)
                }
                Text("${tier.priceLabel} • ${tier.maxParticipants} ${strings.membersCount}", color = NowGray400, style = typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // The current tier shows a badge instead of a button, so only other tiers, higher
                // or lower, can be bought here.
                if (tier == current) {
                    Text(strings.currentPlanBadge, color = NowSuccess, style = typography.labelMedium)
                } else {
                    // The previous message is cleared before a new purchase starts; without an
                    // Activity context the tap does nothing.
                    CqnvoyButton("${strings.activatePlanAction} ${tier.displayName}", onClick = {
                        message = null
                        (context as? Activity)?.let { activity -> purchasePlan(activity, tier) { message = it } }
                    })
                }
            }
        }
        message?.let { Text(it, color = NowGray400, style = typography.bodySmall) }
    }
}

/**
 * Buys a plan's subscription through Google Play Billing; only a completed purchase raises the
 * user's tier. onMessage tells the user why it did not complete.
 */
private fun purchasePlan(activity: Activity, tier: PremiumTier, onMessage: (String) -> Unit) {
    // lateinit is needed because the purchase listener refers to client before build() returns.
    // Each call makes a new client and its own connection.
    lateinit var client: BillingClient
    client = BillingClient.newBuilder(activity)
        .setListener { result, purchases ->
            val bought = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED && tier.productId in it.products }
            // Succeeds only when the response is OK and such a purchase exists. A user cancel, an
            // error or a purchase still pending all lead to the not-completed message.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && bought != null) {
                // Play Billing expects a purchase to be acknowledged. The acknowledgement runs
                // asynchronously with an empty callback, so the tier update and the message below
                // do not wait for its result.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(bought.purchaseToken).build()) {}
                // Stores the tier's numeric value, not its name.
                ConvoyRepository.updatePremiumTier(tier.tier)
                onMessage(tier.displayName)
            } else {
                onMessage("Purchase not completed")
            }
            // The connection ends after any purchase update, so a client serves exactly one
            // billing flow.
            client.endConnection()
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    // The connection is asynchronous; everything after setup happens in these callbacks.
    client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            // On a failed setup the user is told billing is unavailable and the connection is
            // closed.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                onMessage("Google Play Billing is unavailable")
                client.endConnection()
                return
            }
            // The plan is queried as a subscription under the tier's productId.
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(tier.productId).setProductType(BillingClient.ProductType.SUBS).build()
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { detailsResult, details ->
                val productDetails = details.firstOrNull()
                val offer = productDetails?.subscriptionOfferDetails?.firstOrNull()
                if (detailsResult.responseCode != BillingClient.BillingResponseCode.OK || productDetails == null || offer == null) {
                    onMessage("Purchase not completed")
                    client.endConnection()
                    return@queryProductDetailsAsync
                }
                val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails).setOfferToken(offer.offerToken).build()
                // Play Billing requires launchBillingFlow on the UI thread, and the query callback
                // may arrive on another thread. The launch result is ignored; the outcome arrives
                // through the purchase listener.
                activity.runOnUiThread {
                    client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
                }
            }
        }

        // Only reports the problem: no retry and no endConnection happen here.
        override fun onBillingServiceDisconnected() {
            onMessage("Google Play Billing is unavailable")
        }
    })
}
