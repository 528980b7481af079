/*
 * Robolectric tests of ConvoyRepository against the Firebase database, each starting from
 * FreshApp's signed-out state and empty database. Private helpers read a path once, seed a convoy
 * as if another device had created it, and run joinConvoy to capture its callback's answer. The
 * tests cover profiles and the username index, app and convoy roles, friends, convoy creation with
 * its road route, joining with approval or decline, location fixes and arrival, chat, waypoints,
 * the shared route, and the trip archive with its cloud sync. Most steps call the repository, then
 * idle() so database events and callbacks run on the main looper, then check both the repository's
 * flows and the stored tree.
 */
package com.taldenix.cqnvoy.data

import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.db
import com.taldenix.cqnvoy.domain.model.ConvoyRole
import com.taldenix.cqnvoy.domain.model.JoinRequest
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.taldenix.cqnvoy.domain.model.UserProfile
import com.taldenix.cqnvoy.idle
import com.taldenix.cqnvoy.idleUntil
import com.taldenix.cqnvoy.signIn
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvoyRepositoryTest {
    @get:Rule val fresh = FreshApp()

    /**
     * Attaches a one-shot listener and idles so its answer arrives before returning; gives null
     * both for an absent path and for a cancelled read, since onCancelled leaves value untouched.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** A convoy another device created: leader "lead" with [members] members in all. */
    private fun remoteConvoy(id: String, code: String, max: Int = 10, members: Int = 1, ended: Boolean = false) {
        // Member 0 is "lead" with isLeader true and role LEADER, the rest are m1, m2 and so on as
        // DRIVERs; members = 2 gives lead and m1.
        val memberMap = (0 until members).associate { i ->
            val uid = if (i == 0) "lead" else "m$i"
            uid to mapOf("userId" to uid, "displayName" to uid, "isLeader" to (i == 0), "role" to if (i == 0) "LEADER" else "DRIVER")
        }
        db().getReference("convoys").child(id).setValue(
            mapOf("id" to id, "code" to code, "name" to "Remote", "leaderId" to "lead", "maxParticipants" to max, "isEnded" to ended, "members" to memberMap)
        )
        // The code index maps the code exactly as given, dashes included, to the convoy id.
        db().getReference("convoy_codes").child(code).setValue(id)
        idle()
    }

    /**
     * Gives null if joinConvoy has not called back after idling, otherwise its true or false.
     */
    private fun join(code: String): Boolean? {
        var result: Boolean? = null
        ConvoyRepository.joinConvoy(code) { result = it }
        idle()
        return result
    }

    @Test
    fun profileIsStoredWithItsUsernameIndex() {
        val user = signIn("ada")
        assertEquals("ada", read("users/${user.id}/username"))
        assertEquals(user.email, read("usernames/ada"))

        var fetched: UserProfile? = null
        ConvoyRepository.fetchUserProfileFromDb(user.id) { fetched = it }
        idle()
        assertEquals("Ada", fetched?.firstName)

        // A rename frees the old name; a name another account owns stays with it.
        val bea = signIn("bea")
        // Renaming bea to bee must add usernames/bee for this account and drop usernames/bea.
        ConvoyRepository.updateUserProfile("Bea", "", "bee", "") { _, _ -> }
        idle()
        assertEquals(bea.email, read("usernames/bee"))
        assertNull(read("usernames/bea"))
        // "ada" belongs to the first account, so after this attempt the index must still give that
        // account's email for ada and this one's for bee.
        ConvoyRepository.updateUserProfile("Bea", "", "ada", "") { _, _ -> }
        idle()
        assertEquals(user.email, read("usernames/ada"))
        assertEquals(bea.email, read("usernames/bee"))
    }

    @Test
    fun creatorRoleMakesVerifiedTopTierAndAPlainUserStaysAsGiven() {
        val user = signIn("carla")
        // Whatever flags and tier are passed, a role of "creator" in any case must come out
        // upper-cased with isCreator, isVerified and premiumTier 3.
        ConvoyRepository.setUserProfile(user.copy(role = "creator", isVerified = false, premiumTier = 0))
        val creator = ConvoyRepository.currentUser.value!!
        assertTrue(creator.isCreator && creator.isVerified)
        assertEquals("CREATOR", creator.role)
        assertEquals(3, creator.premiumTier)

        // A non-creator role keeps the flags and tier exactly as passed, and the stored
        // is_verified follows this last profile.
        ConvoyRepository.setUserProfile(user.copy(role = "USER", isCreator = false, isVerified = false, premiumTier = 1))
        val plain = ConvoyRepository.currentUser.value!!
        assertFalse(plain.isCreator || plain.isVerified)
        assertEquals(1, plain.premiumTier)
        idle()
        assertEquals(false, read("users/${user.id}/is_verified"))
    }

    @Test
    fun friendIsAddedByUsernameOnBothSidesAndAnUnknownOneIsNotFound() {
        val bob = signIn("bob")
        val me = signIn("dora")
        var message: String? = null
        // The leading @ must be ignored in the lookup; the friend shows in the local list and dora
        // is written under bob's friends with her username.
        ConvoyRepository.addFriendByUsername("@bob") { _, m -> message = m }
        idle()
        assertEquals(listOf(bob.id), ConvoyRepository.friends.value.map { it.userId })
        assertEquals("dora", read("users/${bob.id}/friends/${me.id}/username"))
        assertTrue(message!!.startsWith("Added"))

        ConvoyRepository.addFriendByUsername("nobody") { _, m -> message = m }
        idle()
        // The not-found message puts the @ back in front of the name that was typed without one.
        assertEquals("User @nobody not found", message)
    }

    @Test
    fun createdConvoyIsStoredUnderItsCodesWithItsRoadRoute() {
        val user = signIn("lena")
        val convoy = ConvoyRepository.createConvoy("Coast Run", 6, "Lighthouse", 41.10, 29.10, "car")
        idle()
        // Each code is indexed three ways; for example CQNV-AB12-CD34 as issued, as CQNVAB12CD34
        // without dashes, and as AB12CD34 without the prefix.
        assertEquals(convoy.id, read("convoy_codes/${convoy.code}"))
        assertEquals(convoy.id, read("convoy_codes/${convoy.code.replace("-", "")}"))
        assertEquals(convoy.id, read("convoy_codes/${convoy.code.replace("-", "").removePrefix("CQNV")}"))
        assertEquals(user.id, read("convoys/${convoy.id}/leaderId"))
        // The route comes from the router through DirectionsManager and reaches the convoy.
        idleUntil { ConvoyRepository.activeConvoy.value?.activeRoute != null }
        val route = ConvoyRepository.activeConvoy.value!!.activeRoute!!
        assertEquals("Lighthouse", route.destinationName)
        assertEquals(3, route.points.size)
        assertEquals("turn", route.routeSteps[1].type)
    }

    @Test
    fun joinSendsARequestAndTheApprovedRequesterEntersTheConvoy() {
        remoteConvoy("cnv_remote", "CQNV-AB12-CD34")
        val me = signIn("mia")
        // true only means the request was sent; the convoy is not entered until it is approved.
        assertEquals(true, join("CQNV-AB12-CD34"))
        assertEquals("PENDING", read("convoys/cnv_remote/join_requests/${me.id}/status"))
        assertNull(ConvoyRepository.activeConvoy.value)

        val request = JoinRequest(id = me.id, convoyId = "cnv_remote", userId = me.id, userName = "Mia")
        // The test answers as the leader would; approval must add the member to the convoy it then
        // holds and set joinRequestStatus to APPROVED.
        ConvoyRepository.respondToJoinRequest("cnv_remote", request, approve = true) {}
        idle()
        val convoy = ConvoyRepository.activeConvoy.value
        assertEquals("cnv_remote", convoy?.id)
        assertTrue(convoy!!.members.containsKey(me.id))
        assertEquals("APPROVED", ConvoyRepository.joinRequestStatus.value)

        // Removed by the leader: the trail recorded in this convoy is not carried into the next.
        ConvoyRepository.updateMyLocation(41.0, 29.0, 0f, 30f)
        idle()
        db().getReference("convoys/cnv_remote/members").child(me.id).removeValue()
        idle()
        assertNull(ConvoyRepository.activeConvoy.value)
        assertTrue(ConvoyRepository.sessionTrailPoints.isEmpty())
        assertEquals(0f, ConvoyRepository.sessionTopSpeed)
    }

    @Test
    fun declinedRequesterIsToldAndStaysOutside() {
        remoteConvoy("cnv_decline", "CQNV-ZZ12-ZZ34")
        val me = signIn("noa")
        join("CQNV-ZZ12-ZZ34")
        // A JoinRequest with just id and userId is enough to decline.
        ConvoyRepository.respondToJoinRequest("cnv_decline", JoinRequest(id = me.id, userId = me.id), approve = false) {}
        idle()
        assertEquals("DECLINED", ConvoyRepository.joinRequestStatus.value)
        assertNull(ConvoyRepository.activeConvoy.value)
    }

    @Test
    fun joinCodeIsFoundWhateverItsCaseDashesOrPrefix() {
        remoteConvoy("cnv_codes", "CQNV-QR56-ST78")
        signIn("omar")
        // Lower case and a space in place of the first dash still match.
        assertEquals(true, join("cqnv qr56-st78"))
        // Without prefix or dashes it matches the shortest index entry.
        assertEquals(true, join("QR56ST78"))
        // A well-formed code that nobody issued is refused.
        assertEquals(false, join("CQNV-0000-0000"))
    }

    @Test
    fun fullOrEndedConvoyRefusesToJoin() {
        // max = 2 with two members already in makes this convoy full.
        remoteConvoy("cnv_full", "CQNV-FULL-0001", max = 2, members = 2)
        remoteConvoy("cnv_ended", "CQNV-ENDS-0001", ended = true)
        val me = signIn("pia")
        assertEquals(false, join("CQNV-FULL-0001"))
        assertEquals(false, join("CQNV-ENDS-0001"))
        // A refused join must write no request at all.
        assertNull(read("convoys/cnv_full/join_requests/${me.id}"))
    }

    @Test
    fun leaderFixRecordsTheTrailAndArrivalEndsTheConvoyLocally() {
        val me = signIn("rhea")
        val convoy = ConvoyRepository.createConvoy("Walk", 4, null, null, null, "walking")
        idle()
        // The fourth argument is the speed: 12f becomes sessionTopSpeed. As leader, the fix goes
        // to the member's location and adds one leaderTrail entry.
        ConvoyRepository.updateMyLocation(41.0, 29.0, 90f, 12f)
        idle()
        assertEquals(41.0, (read("convoys/${convoy.id}/members/${me.id}/location/latitude") as Number).toDouble(), 0.0)
        assertEquals(1, (read("convoys/${convoy.id}/leaderTrail") as Map<*, *>).size)
        assertEquals(12f, ConvoyRepository.sessionTopSpeed)

        ConvoyRepository.setSynchronizedRoute("Park", 41.0003, 29.0, emptyList())
        // This fix is 0.0007° of latitude, about 78 m, from the destination: not arrived. The
        // check runs inside updateMyLocation, with no idle before the assertion.
        ConvoyRepository.updateMyLocation(41.001, 29.0, 0f, 5f)
        assertFalse(ConvoyRepository.activeConvoy.value!!.members[me.id]!!.isArrived)
        // Here the gap is 0.0001° of longitude at latitude 41, about 8.4 m, so the arrival radius
        // lies between these two distances; arriving marks the member arrived and the convoy
        // ended.
        ConvoyRepository.updateMyLocation(41.0003, 29.0001, 0f, 5f)
        val after = ConvoyRepository.activeConvoy.value!!
        assertTrue(after.members[me.id]!!.isArrived)
        assertTrue(after.isEnded)
    }

    @Test
    fun chatMessagesArriveAndOthersCountAsUnreadUntilRead() {
        val me = signIn("sami")
        val convoy = ConvoyRepository.createConvoy("Chat", 4, null, null, null)
        idle()
        ConvoyRepository.sendChatMessage("hello")
        idle()
        assertEquals(listOf("hello"), ConvoyRepository.chatMessages.value.map { it.text })
        // Your own message never counts as unread.
        assertEquals(0, ConvoyRepository.unreadChatCount.value)

        // The other sender's timestamp is set a second ahead, so the list, oldest first, keeps
        // "hello" at its head.
        db().getReference("convoys").child(convoy.id).child("messages").push().setValue(
            mapOf("id" to "m2", "senderId" to "other", "senderName" to "Other", "text" to "hi", "timestamp" to System.currentTimeMillis() + 1000)
        )
        idle()
        assertEquals(1, ConvoyRepository.unreadChatCount.value)
        assertEquals(me.id, ConvoyRepository.chatMessages.value.first().senderId)
        // markChatAsRead resets the count at once, with no idle needed.
        ConvoyRepository.markChatAsRead()
        assertEquals(0, ConvoyRepository.unreadChatCount.value)
    }

    @Test
    fun waypointIsAddedAndRemoved() {
        signIn("tara")
        ConvoyRepository.createConvoy("Pins", 4, null, null, null)
        idle()
        ConvoyRepository.addWaypoint("Fuel", "fuel", 41.2, 29.2)
        idle()
        // single() fails unless exactly one waypoint is stored.
        val wp = ConvoyRepository.activeConvoy.value!!.waypoints.values.single()
        assertEquals("Fuel", wp.title)
        assertEquals("fuel", wp.icon_type)
        ConvoyRepository.removeWaypoint(wp.id)
        idle()
        assertTrue(ConvoyRepository.activeConvoy.value!!.waypoints.isEmpty())
    }

    @Test
    fun leaderAssignsAConvoyRoleAndOnlyACreatorSetsAppRoles() {
        signIn("uma")
        val convoy = ConvoyRepository.createConvoy("Roles", 4, null, null, null)
        // A second member written straight into the database, as if it had joined from elsewhere.
        db().getReference("convoys").child(convoy.id).child("members").child("m1")
            .setValue(mapOf("userId" to "m1", "displayName" to "M"))
        idle()
        ConvoyRepository.assignMemberRole("m1", ConvoyRole.SCOUT)
        idle()
        assertEquals(ConvoyRole.SCOUT, ConvoyRepository.activeConvoy.value!!.members["m1"]!!.role)

        db().getReference("users/m1").setValue(mapOf("is_verified" to true, "premium_tier" to 2))
        var allowed: Boolean? = null
        // The current user is not a creator, so the answer false comes back before any idle.
        ConvoyRepository.setUserRoleInDatabase("m1", "MODERATOR") { allowed = it }
        assertEquals(false, allowed)
        ConvoyRepository.setUserProfile(ConvoyRepository.currentUser.value!!.copy(role = "CREATOR"))
        // The role is given in lower case and must be stored upper-cased.
        ConvoyRepository.setUserRoleInDatabase("m1", "moderator") { allowed = it }
        idle()
        assertEquals(true, allowed)
        assertEquals("MODERATOR", read("users/m1/role"))
        // A promotion below creator keeps the member's verification and plan.
        assertEquals(true, read("users/m1/is_verified"))
        assertEquals(2L, read("users/m1/premium_tier"))
    }

    @Test
    fun sharedRouteIsSetAndCleared() {
        signIn("vera")
        val convoy = ConvoyRepository.createConvoy("Route", 4, null, null, null)
        // One call must write both activeRoute and the destination name.
        ConvoyRepository.setSynchronizedRoute("Bridge", 41.05, 29.03, emptyList(), durationSeconds = 60.0, totalDistMeters = 900.0)
        idle()
        assertEquals("Bridge", read("convoys/${convoy.id}/activeRoute/destinationName"))
        assertEquals("Bridge", read("convoys/${convoy.id}/destination/name"))
        ConvoyRepository.clearSynchronizedRoute()
        idle()
        assertNull(read("convoys/${convoy.id}/activeRoute"))
        assertNull(ConvoyRepository.activeConvoy.value!!.activeRoute)
    }

    @Test
    fun endedTripIsArchivedLocallyAndInTheCloud() {
        val me = signIn("wren")
        ConvoyRepository.createConvoy("Archive", 4, null, null, null)
        idle()
        ConvoyRepository.updateMyLocation(41.0, 29.0, 0f, 10f)
        // These two fixes lie 0.01° of latitude apart, about 1.11 km, which is the totalDistanceKm
        // asserted below.
        ConvoyRepository.updateMyLocation(41.01, 29.0, 0f, 20f)
        ConvoyRepository.leaveOrEndConvoy()
        idle()
        val trip = ConvoyRepository.lastCompletedTrip.value!!
        assertEquals(2, trip.trailPoints.size)
        assertEquals(1.11f, trip.totalDistanceKm, 0.01f)
        assertEquals(listOf(trip.tripId), ConvoyRepository.pastTrips.value.map { it.tripId })
        assertEquals("Archive", read("users/${me.id}/trip_archive/${trip.tripId}/convoyName"))
        assertNull(ConvoyRepository.activeConvoy.value)
    }

    @Test
    fun tripKeptSignedOutIsUploadedAndStaysShownOnSignIn() {
        // Seeded while nobody is signed in, since FreshApp has signed out.
        ConvoyRepository.seedTestWalkingTrip()
        val tripId = ConvoyRepository.pastTrips.value.single().tripId
        val shown = mutableListOf<List<String>>()
        // The Unconfined collector records every list pastTrips emits during sign-in; each must
        // still hold the trip, so it is never dropped, even briefly.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { ConvoyRepository.pastTrips.collect { list -> shown += list.map { it.tripId } } }
        val me = signIn("zoe")
        watch.cancel()
        assertTrue(shown.all { tripId in it })
        assertEquals("Bosphorus Coastal Walk", read("users/${me.id}/trip_archive/$tripId/convoyName"))
    }

    @Test
    fun archiveMergesWithTheCloudCopy() {
        val me = signIn("yara")
        ConvoyRepository.seedTestWalkingTrip()
        idle()
        val synced = ConvoyRepository.pastTrips.value.single()
        val archive = db().getReference("users").child(me.id).child("trip_archive")

        // A trip recorded on another device arrives; one deleted there leaves this device too.
        archive.child("other").setValue(mapOf("tripId" to "other", "convoyName" to "Elsewhere", "startedAt" to 5L, "endedAt" to 9L))
        idle()
        assertEquals(setOf(synced.tripId, "other"), ConvoyRepository.pastTrips.value.map { it.tripId }.toSet())
        archive.child(synced.tripId).removeValue()
        idle()
        assertEquals(listOf("other"), ConvoyRepository.pastTrips.value.map { it.tripId })

        // Deleting removes the trip locally and in the cloud; the now empty archive node reads as
        // null.
        ConvoyRepository.deleteTripFromArchive("other")
        idle()
        assertTrue(ConvoyRepository.pastTrips.value.isEmpty())
        assertNull(read("users/${me.id}/trip_archive"))
    }
}
