/*
 * Hosts the app's Compose UI, which switches between screens by writing a remembered destination
 * value, follows the repository's active convoy and shows a join prompt when an incoming intent
 * carries a convoy code. A code from an intent goes through handleIncomingConvoyIntent into
 * pendingIntentConvoyCode, survives recreation through the saved-instance bundle, and is cleared
 * by the dialog before ConvoyRepository.joinConvoy is called. Health state is read at startup,
 * after each permission result and on every resume. The diagnostics sheet asks for permissions
 * through requestSystemPermissions, and the result callback then refreshes health and pushes the
 * last known location into ConvoyRepository. Both leave paths stop the tracking service before
 * telling the repository. They then route to the trip replay or to the welcome screen.
 */
package com.taldenix.cqnvoy

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.health.SystemHealthManager
import com.taldenix.cqnvoy.core.localization.AppLanguage
import com.taldenix.cqnvoy.core.localization.LocalizationProvider
import com.taldenix.cqnvoy.core.localization.LocalizationState
import com.taldenix.cqnvoy.core.nfc.NfcHelper
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.service.ConvoyTrackingService
import com.taldenix.cqnvoy.ui.components.SystemHealthCheckSheet
import com.taldenix.cqnvoy.ui.screens.convoy.ActiveConvoyScreen
import com.taldenix.cqnvoy.ui.screens.hub.ConvoyHubScreen
import com.taldenix.cqnvoy.ui.screens.hub.HubMode
import com.taldenix.cqnvoy.ui.screens.replay.TripArchiveScreen
import com.taldenix.cqnvoy.ui.screens.replay.TripReplayScreen
import com.taldenix.cqnvoy.ui.screens.tabs.SettingsTab
import com.taldenix.cqnvoy.ui.screens.welcome.ConvoyWelcomeScreen
import com.taldenix.cqnvoy.ui.theme.CqnvoyTheme
import com.taldenix.cqnvoy.ui.theme.pixelShiftProtection
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.google.android.gms.location.LocationServices
import org.maplibre.android.MapLibre

/**
 * Every route change in this class is a direct write to activeDestination inside the content. No
 * other back stack exists here, so each screen's onBack names its target explicitly.
 */
class MainActivity : ComponentActivity() {

    // Holds incoming Convoy join requests from links or physical taps
    private val pendingIntentConvoyCode = mutableStateOf<String?>(null)

    /**
     * Runs when the already running activity receives another intent. A non-blank code replaces
     * any code still waiting, so the prompt shows only the newest invitation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the activity's intent property return this newer intent instead of the one that
        // launched it.
        setIntent(intent)
        handleIncomingConvoyIntent(intent)
    }

    /**
     * A null or blank code is ignored and leaves any earlier pending code in place. Nothing is
     * joined here: the code only becomes the pending value that the dialog in the content reacts
     * to.
     */
    private fun handleIncomingConvoyIntent(intent: Intent) {
        val code = NfcHelper.extractConvoyCodeFromIntent(intent)
        // For example, a code of "  " is dropped, while "ABC123" becomes pending and opens the
        // dialog.
        if (!code.isNullOrBlank()) {
            // Show confirmation prompt rather than auto-joining immediately
            pendingIntentConvoyCode.value = code
        }
    }

    /**
     * A null pending code is written as null and read back as null in onCreate. An answered or
     * dismissed prompt therefore does not come back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pending_convoy_code", pendingIntentConvoyCode.value)
    }

    /**
     * Order matters here: the pending code is settled and MapLibre is initialised before
     * setContent, so the first composition already sees both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw behind the system bars.
        enableEdgeToEdge()

        // Resolve the initial intent on a fresh start only; a recreated activity (after a rotation)
        // gets back the code still waiting for an answer, not one already answered.
        if (savedInstanceState == null) handleIncomingConvoyIntent(intent)
        else pendingIntentConvoyCode.value = savedInstanceState.getString("pending_convoy_code")

        // Initialize MapLibre
        MapLibre.getInstance(this)

        // Everything below is created again for each new activity instance, so plain remember
        // values reset after recreation.
        setContent {
            // Load initial language directly from saved sharedPrefs, fallback to English
            val localizationState = remember {
                // Read only once inside remember. A missing key falls back to "en", while a stored
                // "de" would be passed to AppLanguage.fromCode("de").
                val initialLanguageCode = getSharedPreferences("cqnvoy_prefs", android.content.Context.MODE_PRIVATE)
                    .getString("app_language_code", null) ?: "en"
                LocalizationState(AppLanguage.fromCode(initialLanguageCode))
            }

            // The activity itself, used for health checks, preferences and the location client.
            val context = this@MainActivity
            // Its value is handed down through LocalBurnInProtectionEnabled a few levels below.
            val burnInProtection = com.taldenix.cqnvoy.ui.theme.rememberBurnInProtectionSetting(context)

            // Initial system health state
            val healthState = remember { mutableStateOf(SystemHealthManager.checkCurrentHealth(context)) }
            // Starts hidden. checkHealthAndLocation may open it at startup, and only the sheet's
            // dismiss closes it again.
            val showHealthCheckSheet = remember { mutableStateOf(false) }

            // Runtime multi-permission launcher
            val requestPermissionsLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                // Refresh health status after the request
                healthState.value = SystemHealthManager.checkCurrentHealth(context)
                // The same record call the sheet's dismiss makes, so the state right after the
                // request is what gets stored.
                SystemHealthManager.recordCurrentState(context)

                // If fine or coarse permission was granted, attempt loading location
                if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                ) {
                    // Either grant is enough. Permissions missing from the result map give null,
                    // and the == true checks count that as not granted. For example, {FINE=false,
                    // COARSE=true} still loads a location.
                    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                    try {
                        // lastLocation can deliver null when no fix is cached, and then nothing is
                        // pushed. Speed arrives in m/s, so 10 m/s becomes 36 km/h.
                        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                            location?.let {
                                ConvoyRepository.updateMyLocation(
                                    latitude = it.latitude,
                                    longitude = it.longitude,
                                    bearing = it.bearing,
                                    speedKmh = it.speed * 3.6f // convert m/s to km/h
                                )
                            }
                        }
                    } catch (e: SecurityException) {
                        // Raised if location access is missing when the call is made. The failure
                        // is only printed and the repository location stays as it was.
                        e.printStackTrace()
                    }
                }
            }

            // Startup health check
            LaunchedEffect(Unit) {
                // Keyed on Unit, so this runs once each time this content enters composition. The
                // sheet opens only when something is missing and not yet recorded; otherwise the
                // last known location is pushed.
                checkHealthAndLocation(healthState, showHealthCheckSheet)
            }

            // Lifecycle observer to re-check health when the app resumes
            val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
            // Keyed on the lifecycle owner, so a different owner gets a fresh observer. The resume
            // check picks up changes the user made in system settings opened from the sheet.
            androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
                val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                        // Only refreshes the displayed state. It does not reopen the sheet or
                        // record anything.
                        healthState.value = SystemHealthManager.checkCurrentHealth(context)
                    }
                }
                // Registered while this content is composed.
                lifecycleOwner.lifecycle.addObserver(observer)
                // Removing the observer stops a discarded composition from writing into
                // healthState.
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }

            // Wraps the whole UI so every screen reads the language held in localizationState.
            LocalizationProvider(state = localizationState) {
                // Gives every descendant the current burn-in setting; the flag changes whenever
                // burnInProtection.value changes.
                CqnvoyTheme { androidx.compose.runtime.CompositionLocalProvider(com.taldenix.cqnvoy.ui.theme.LocalBurnInProtectionEnabled provides burnInProtection.value) {
                    // Always starts at WELCOME, including after recreation. A running convoy is
                    // reached from there or through syncConvoyTracking.
                    val activeDestination = remember { mutableStateOf(AppDestination.WELCOME) }
                    // Null means "replay the latest completed trip". A non-null value is a trip
                    // picked in the archive, and it also changes where back leads from the replay.
                    val activeReplayTrip = remember { mutableStateOf<TripTelemetry?>(null) }
                    // The State object goes to syncConvoyTracking so it can read the latest value,
                    // while the delegated activeConvoy feeds the screens.
                    val activeConvoyState = ConvoyRepository.activeConvoy.collectAsState()
                    val activeConvoy by activeConvoyState

                    // Sync the destination and the tracking service with the active convoy
                    LaunchedEffect(activeConvoy?.id) {
                        // Keyed on the convoy id, so this runs on first composition and whenever
                        // the id changes, including to or from null. Updates inside the same
                        // convoy do not restart it.
                        syncConvoyTracking(activeConvoyState, activeDestination)
                    }

                    // Shared by both slide directions so entering and leaving content move with
                    // the same curve.
                    val slideEasing = androidx.compose.animation.core.FastOutSlowInEasing

                    // The black background fills any gaps left while content slides and fades.
                    androidx.compose.foundation.layout.Box(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxSize()
                            .background(com.taldenix.cqnvoy.ui.theme.NowBlack),
                        contentAlignment = androidx.compose.ui.Alignment.TopStart
                    ) {
                        // The incoming content slides for 220 ms and fades in over 180 ms. The
                        // outgoing content slides for 180 ms and fades out over 140 ms, so it is
                        // gone before the new screen settles.
                        androidx.compose.animation.AnimatedContent(
                            targetState = activeDestination.value,
                            transitionSpec = {
                                fun isSettingsOrHub(dest: AppDestination): Boolean {
                                    // Only the target decides the direction. WELCOME to HUB_JOIN
                                    // enters from +width/4 and exits to -width/4. HUB_JOIN to
                                    // WELCOME reverses this, and SETTINGS to HUB_CREATE also
                                    // counts as a push.
                                    return dest == AppDestination.SETTINGS || dest == AppDestination.HUB_CREATE || dest == AppDestination.HUB_JOIN
                                }

                                val isPushing = isSettingsOrHub(targetState)

                                androidx.compose.animation.slideInHorizontally(
                                    animationSpec = androidx.compose.animation.core.tween(220, easing = slideEasing),
                                    initialOffsetX = { if (isPushing) it / 4 else -it / 4 }
                                ) + androidx.compose.animation.fadeIn(
                                    animationSpec = androidx.compose.animation.core.tween(180, easing = androidx.compose.animation.core.LinearOutSlowInEasing),
                                    initialAlpha = 0f
                                ) togetherWith
                                androidx.compose.animation.slideOutHorizontally(
                                    animationSpec = androidx.compose.animation.core.tween(180, easing = slideEasing),
                                    targetOffsetX = { if (isPushing) -it / 4 else it / 4 }
                                ) + androidx.compose.animation.fadeOut(
                                    animationSpec = androidx.compose.animation.core.tween(140, easing = androidx.compose.animation.core.FastOutLinearInEasing),
                                    targetAlpha = 0f
                                )
                            },
                            label = "main_nav_transition",
                            modifier = androidx.compose.ui.Modifier.pixelShiftProtection()
                        ) { dest ->
                            when (dest) {
                                // The starting screen. Every route out of it is a single
                                // destination write, and the replay route first clears
                                // activeReplayTrip so the latest completed trip is shown.
                                AppDestination.WELCOME -> {
                                    ConvoyWelcomeScreen(
                                        activeConvoy = activeConvoy,
                                        onNavigateToCreate = {
                                            activeDestination.value = AppDestination.HUB_CREATE
                                        },
                                        onNavigateToJoin = {
                                            activeDestination.value = AppDestination.HUB_JOIN
                                        },
                                        onResumeConvoy = {
                                            activeDestination.value = AppDestination.ACTIVE_CONVOY
                                        },
                                        onNavigateToSettings = {
                                            activeDestination.value = AppDestination.SETTINGS
                                        },
                                        onNavigateToReplay = {
                                            activeReplayTrip.value = null // Show latest
                                            activeDestination.value = AppDestination.TRIP_REPLAY
                                        },
                                        onNavigateToArchive = {
                                            activeDestination.value = AppDestination.TRIP_ARCHIVE
                                        },
                                        onNavigateToAuthRegister = {
                                            activeDestination.value = AppDestination.AUTH_REGISTER
                                        },
                                        onNavigateToAuthLogin = {
                                            activeDestination.value = AppDestination.AUTH_LOGIN
                                        }
                                    )
                                }

                                // Success and back both return to WELCOME.
                                AppDestination.AUTH_LOGIN -> {
                                    com.taldenix.cqnvoy.ui.screens.auth.NowStyleLoginScreen(
                                        onBack = { activeDestination.value = AppDestination.WELCOME },
                                        onAuthSuccess = { activeDestination.value = AppDestination.WELCOME }
                                    )
                                }

                                // Finishing or backing out of registration both lead to WELCOME.
                                AppDestination.AUTH_REGISTER -> {
                                    com.taldenix.cqnvoy.ui.screens.onboarding.NowStyleOnboardingScreen(
                                        onBack = { activeDestination.value = AppDestination.WELCOME },
                                        onComplete = { activeDestination.value = AppDestination.WELCOME }
                                    )
                                }

                                // Shares the hub screen with HUB_JOIN and differs only in mode.
                                // Both lead to ACTIVE_CONVOY once a convoy is created or joined.
                                AppDestination.HUB_CREATE -> {
                                    ConvoyHubScreen(
                                        mode = HubMode.CREATE,
                                        onBack = {
                                            activeDestination.value = AppDestination.WELCOME
                                        },
                                        onConvoyJoinedOrCreated = {
                                            activeDestination.value = AppDestination.ACTIVE_CONVOY
                                        }
                                    )
                                }

                                // Join mode of the same hub screen, with the same exits as
                                // HUB_CREATE.
                                AppDestination.HUB_JOIN -> {
                                    ConvoyHubScreen(
                                        mode = HubMode.JOIN,
                                        onBack = {
                                            activeDestination.value = AppDestination.WELCOME
                                        },
                                        onConvoyJoinedOrCreated = {
                                            activeDestination.value = AppDestination.ACTIVE_CONVOY
                                        }
                                    )
                                }

                                AppDestination.ACTIVE_CONVOY -> {
                                    // A local copy so the null check smart-casts, which the
                                    // delegated property does not allow.
                                    val currentConvoy = activeConvoy
                                    if (currentConvoy != null) {
                                        // On leave, the tracking service is stopped first and then
                                        // the repository is told. The route is picked from
                                        // lastCompletedTrip as read right after leaving: replay if
                                        // a trip exists, welcome otherwise.
                                        ActiveConvoyScreen(
                                            convoy = currentConvoy,
                                            onLeave = {
                                                ConvoyTrackingService.stop(this@MainActivity)
                                                ConvoyRepository.leaveOrEndConvoy()
                                                // Route to latest completed trip replay if available
                                                activeDestination.value =
                                                    if (ConvoyRepository.lastCompletedTrip.value != null) AppDestination.TRIP_REPLAY
                                                    else AppDestination.WELCOME
                                            }
                                        )
                                    } else {
                                        // If the convoy is gone while this destination is showing,
                                        // nothing is drawn and navigation falls back to WELCOME. While
                                        // it is only leaving (to the trip replay), it stays put.
                                        if (activeDestination.value == AppDestination.ACTIVE_CONVOY) activeDestination.value = AppDestination.WELCOME
                                    }
                                }

                                // Leaving from here follows the same order and routing as the
                                // active convoy screen.
                                AppDestination.SETTINGS -> {
                                    // Back returns to the running convoy when there is one,
                                    // otherwise to WELCOME.
                                    SettingsTab(
                                        activeConvoy = activeConvoy,
                                        onLeaveConvoy = {
                                            ConvoyTrackingService.stop(this@MainActivity)
                                            ConvoyRepository.leaveOrEndConvoy()
                                            activeDestination.value =
                                                if (ConvoyRepository.lastCompletedTrip.value != null) AppDestination.TRIP_REPLAY
                                                else AppDestination.WELCOME
                                        },
                                        onBack = {
                                            activeDestination.value =
                                                if (activeConvoy != null) AppDestination.ACTIVE_CONVOY
                                                else AppDestination.WELCOME
                                        }
                                    )
                                }

                                // While the replay shows, the latest trip is collected as state,
                                // so it updates if the repository value changes.
                                AppDestination.TRIP_REPLAY -> {
                                    // An archive pick wins over the latest completed trip.
                                    val tripToReplay = activeReplayTrip.value
                                        ?: ConvoyRepository.lastCompletedTrip.collectAsState().value
                                    if (tripToReplay != null) {
                                        TripReplayScreen(
                                            tripTelemetry = tripToReplay,
                                            onBack = {
                                                if (activeReplayTrip.value != null) {
                                                    // Cleared so a later replay from WELCOME shows the
                                                    // latest trip again.
                                                    activeReplayTrip.value = null
                                                    // A trip picked from the archive returns to the
                                                    // archive.
                                                    activeDestination.value = AppDestination.TRIP_ARCHIVE
                                                } else {
                                                    // The latest-trip replay returns to WELCOME.
                                                    activeDestination.value = AppDestination.WELCOME
                                                }
                                            }
                                        )
                                    } else {
                                        // Neither a picked trip nor a completed one exists, so
                                        // there is nothing to replay.
                                        activeDestination.value = AppDestination.WELCOME
                                    }
                                }

                                AppDestination.TRIP_ARCHIVE -> {
                                    // Picking a trip stores it first and then switches, so the
                                    // replay finds it already set.
                                    TripArchiveScreen(
                                        onSelectTrip = { trip ->
                                            activeReplayTrip.value = trip
                                            activeDestination.value = AppDestination.TRIP_REPLAY
                                        },
                                        onBack = {
                                            activeDestination.value = AppDestination.WELCOME
                                        }
                                    )
                                }
                            }
                        }

                        // Handle intent join confirm dialog alert
                        val intentCode = pendingIntentConvoyCode.value
                        // Drawn inside the Box above whichever destination is showing, for as long
                        // as a code is pending.
                        if (intentCode != null) {
                            // Dismissing, cancelling and confirming all clear the pending code
                            // first, so the dialog closes before the join result arrives. The
                            // confirm path joins with the captured intentCode value.
                            AlertDialog(
                                onDismissRequest = { pendingIntentConvoyCode.value = null },
                                confirmButton = {
                                    TextButton(onClick = {
                                        pendingIntentConvoyCode.value = null
                                        ConvoyRepository.joinConvoy(intentCode) { success ->
                                            if (success) {
                                                // The join callback reports the outcome with a short
                                                // toast that names the code.
                                                android.widget.Toast.makeText(
                                                    this@MainActivity, "Joined Convoy: $intentCode",
                                                    android.widget.Toast.LENGTH_SHORT
                                                ).show()
                                            } else {
                                                // A failed join leaves the current destination
                                                // unchanged and only shows this toast.
                                                android.widget.Toast.makeText(
                                                    this@MainActivity, "Failed to join convoy $intentCode",
                                                    android.widget.Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }) {
                                        Text("Join Convoy", fontWeight = FontWeight.ExtraBold)
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { pendingIntentConvoyCode.value = null }) {
                                        Text("Cancel")
                                    }
                                },
                                title = {
                                    Text(
                                        "Join Convoy Invitation",
                                        fontWeight = FontWeight.Bold
                                    )
                                },
                                text = {
                                    Text(
                                        text = "You received an invitation to join convoy '$intentCode'. " +
                                               "Joining will share your live GPS location in the background with other convoy members." +
                                               " Do you wish to join?",
                                        color = com.taldenix.cqnvoy.ui.theme.NowGray300,
                                        style = com.taldenix.cqnvoy.ui.theme.typography.bodyMedium
                                    )
                                },
                                shape = RoundedCornerShape(16.dp),
                                containerColor = com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
                            )
                        }

                        // OVERLAY: System Diagnostics Bottom Sheet
                        if (showHealthCheckSheet.value) {
                            // Both permission buttons trigger the same request for location and,
                            // where the API level allows, notifications. Battery and app settings
                            // open outside the app, and the resume observer refreshes the health
                            // state afterwards.
                            SystemHealthCheckSheet(
                                healthState = healthState.value,
                                onDismiss = {
                                    showHealthCheckSheet.value = false
                                    SystemHealthManager.recordCurrentState(context)
                                },
                                onRequestPermission = {
                                    requestSystemPermissions(requestPermissionsLauncher)
                                },
                                onRequestForegroundServicePermission = {
                                    requestSystemPermissions(requestPermissionsLauncher)
                                },
                                onOpenBatterySettings = {
                                    SystemHealthManager.requestBatteryOptimizationExemption(this@MainActivity)
                                },
                                onOpenAppSettings = {
                                    SystemHealthManager.openAppSettings(this@MainActivity)
                                }
                            )
                        }
                    }
                } }
            }
        }
    }

    /**
     * Builds the permission list for the launcher. Its result arrives in the callback of
     * requestPermissionsLauncher, which refreshes health and loads the location.
     */
    private fun requestSystemPermissions(
        launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    ) {
        val required = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On API 32 the request holds
        // two permissions, and on API 34 it holds three.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            required.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The launcher takes an array, so the list is converted here.
        launcher.launch(required.toTypedArray())
    }
}
