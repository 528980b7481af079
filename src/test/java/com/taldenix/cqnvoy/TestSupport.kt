package com.taldenix.cqnvoy

import android.Manifest
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.data.service.RouteService
import com.taldenix.cqnvoy.domain.model.UserProfile
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.osrm.OsrmStandInServer

/** Runs the main thread's queued work, where database events and task results arrive. */
fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

/** Idles until [done] holds, for work that finishes on another thread (routes). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

/** Creates an account as the sign-in screens do and makes it the repository's user. */
fun signIn(username: String, phone: String = ""): UserProfile {
    val email = "$username.${System.nanoTime()}@example.com"
    val task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123")
    idle()
    val profile = UserProfile(id = task.result.user!!.uid, firstName = username.replaceFirstChar { it.uppercase() }, username = username, email = email, phoneNumber = phone)
    ConvoyRepository.setUserProfile(profile)
    idle()
    return ConvoyRepository.currentUser.value!!
}

fun db() = FirebaseDatabase.getInstance()

/** Lets database events and the screen settle. */
fun ComposeTestRule.sync() { idle(); waitForIdle() }

/** Clicks the node showing [text], scrolled into view where it stands in a scrolling list. */
fun ComposeTestRule.click(text: String) {
    val node = onNodeWithText(text)
    try { node.performScrollTo() } catch (_: AssertionError) {}
    node.performClick()
    sync()
}

/**
 * A fresh start for each test: nobody signed in, an empty database, and the route service on the
 * stand-in router of this machine. Order it before any rule that launches the activity.
 */
class FreshApp(private val healthy: Boolean = true) : ExternalResource() {
    private var router: OsrmStandInServer? = null

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        if (healthy) {
            // Everything the system check asks for, so its sheet stays closed.
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.READ_CONTACTS
            )
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        }
        router = OsrmStandInServer().also { RouteService.baseUrl = it.baseUrl }
        ConvoyRepository.signOut()
        ConvoyRepository.sessionTrailPoints.clear()
        ConvoyRepository.sessionTopSpeed = 0f
        // An earlier test's ended trip would send a leaving convoy to its replay.
        (ConvoyRepository::class.java.getDeclaredField("_lastCompletedTrip").apply { isAccessible = true }
            .get(null) as kotlinx.coroutines.flow.MutableStateFlow<Any?>).value = null
        db().getReference("").setValue(null)
        idle()
    }

    override fun after() {
        ConvoyRepository.signOut()
        router?.close()
    }
}
