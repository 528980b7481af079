/*
 * Keeps the app's account, friend, convoy, chat and trip-history state in one process-wide object,
 * backed by Firebase Realtime Database, Firebase Auth and a SharedPreferences file. Callers read
 * the public StateFlows, while database listeners and the mutating methods write the internal
 * MutableStateFlows behind them. initialize must run first, because every cache access goes
 * through prefs and is skipped while prefs is null. A convoy session starts with createConvoy, an
 * approved join request or a restored session. It runs through attachConvoyListener and repeated
 * updateMyLocation calls that grow the session trail, and it ends in cleanUpEndedConvoyLocally,
 * which turns that trail into a TripTelemetry and stores it through saveTripToArchive. Many
 * database writes are issued without waiting for completion, so the local flows change before the
 * server confirms.
 */
package com.taldenix.cqnvoy.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.taldenix.cqnvoy.domain.model.ActiveRoute
import com.taldenix.cqnvoy.domain.model.ChatMessage
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.domain.model.ConvoyLocation
import com.taldenix.cqnvoy.domain.model.ConvoyMember
import com.taldenix.cqnvoy.domain.model.ConvoyRole
import com.taldenix.cqnvoy.domain.model.Destination
import com.taldenix.cqnvoy.domain.model.FriendUser
import com.taldenix.cqnvoy.domain.model.JoinRequest
import com.taldenix.cqnvoy.domain.model.RoutePoint
import com.taldenix.cqnvoy.domain.model.RouteStep
import com.taldenix.cqnvoy.domain.model.TrailPoint
import com.taldenix.cqnvoy.domain.model.TripTelemetry
import com.taldenix.cqnvoy.domain.model.UserProfile
import com.taldenix.cqnvoy.domain.model.Waypoint
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.security.SecureRandom
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Because this is an object, every field below is shared by all callers for the life of the
 * process. The listener fields track one trip archive, one friends list and one convoy at a time.
 */
object ConvoyRepository {

    /**
     * Both handles are created on first access, so loading the object does not touch Firebase
     * until a method needs it. db is bound to one database instance by its URL rather than to the
     * project default.
     */
    internal val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    internal val db: FirebaseDatabase by lazy {
        FirebaseDatabase.getInstance("https://app-rtdb.example")
    }

    /**
     * Null means no convoy is active. Session restore, createConvoy, the convoy listener,
     * updateMyLocation and the route methods all write it, and each replaces the whole Convoy
     * value.
     */
    internal val _activeConvoy = MutableStateFlow<Convoy?>(null)
    val activeConvoy: StateFlow<Convoy?> = _activeConvoy.asStateFlow()

    /**
     * Stays null until a cached or fetched profile is published. Many methods return early, or
     * substitute a placeholder profile, while it is null.
     */
    internal val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()

    /**
     * The messages listener replaces this wholesale with a list sorted by ascending timestamp. It
     * is emptied whenever a convoy is created, left or dropped.
     */
    internal val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    /**
     * Recomputed from scratch on each messages snapshot rather than incremented. After each
     * snapshot it equals the number of other members' messages newer than lastReadChatTimestamp.
     */
    internal val _unreadChatCount = MutableStateFlow(0)
    val unreadChatCount: StateFlow<Int> = _unreadChatCount.asStateFlow()
    /**
     * Starts at the moment the object is loaded, so messages timestamped before then never count
     * as unread and never raise a notification.
     */
    internal var lastReadChatTimestamp: Long = System.currentTimeMillis()

    internal val _friends = MutableStateFlow<List<FriendUser>>(emptyList())
    val friends: StateFlow<List<FriendUser>> = _friends.asStateFlow()

    /**
     * Called once for each message that first appears in a snapshot, was sent by someone else and
     * is newer than the read marker.
     */
    var onIncomingChatMessageNotification: ((ChatMessage) -> Unit)? = null

    /**
     * Holds only the active convoy's requests whose status is PENDING. detachConvoyListener
     * empties it, so a previous convoy's requests do not linger.
     */
    internal val _pendingJoinRequests = MutableStateFlow<List<JoinRequest>>(emptyList())
    val pendingJoinRequests: StateFlow<List<JoinRequest>> = _pendingJoinRequests.asStateFlow()

    /**
     * Set only by cleanUpEndedConvoyLocally, just before the same trip is saved to the archive.
     */
    private val _lastCompletedTrip = MutableStateFlow<TripTelemetry?>(null)
    val lastCompletedTrip: StateFlow<TripTelemetry?> = _lastCompletedTrip.asStateFlow()

    /**
     * Ordered newest first, because saveTripToArchive inserts at index zero. initialize seeds it
     * from the JSON cache in prefs.
     */
    internal val _pastTrips = MutableStateFlow<List<TripTelemetry>>(emptyList())
    val pastTrips: StateFlow<List<TripTelemetry>> = _pastTrips.asStateFlow()
    /**
     * The listener and the user id it was registered under are set and cleared together. Removal
     * must use the same users/<id>/trip_archive path the listener was added at.
     */
    private var tripArchiveListener: ValueEventListener? = null
    private var currentArchiveUserId: String? = null

    /**
     * All three convoy listeners hang under convoys/<activeConvoyId>, so that id must stay set
     * until detachConvoyListener has removed them.
     */
    private var activeConvoyListener: ValueEventListener? = null
    private var activeMessagesListener: ValueEventListener? = null
    private var activeJoinRequestsListener: ValueEventListener? = null
    private var activeConvoyId: String? = null
    /**
     * Remembered together with its user id, so the next attach can remove the old listener from
     * the right path even after the profile changes.
     */
    private var friendsListener: ValueEventListener? = null
    private var friendsListenerUserId: String? = null

    /**
     * Null until initialize runs. Each use goes through ?., so reads return null and writes are
     * silently skipped before then.
     */
    internal var prefs: SharedPreferences? = null

    /**
     * Points this device records through updateMyLocation during the current convoy, kept in
     * memory only. After a process restart the list starts empty, so a restored convoy's trip
     * covers only the points gathered since.
     */
    val sessionTrailPoints: MutableList<TrailPoint> = mutableListOf()
    /**
     * The highest speedKmh passed to updateMyLocation in this session. It is reset to 0 on cleanup
     * and when the user is removed from a convoy.
     */
    var sessionTopSpeed: Float = 0f
    /**
     * Zero means unset; in that case the saved trip takes its start time from the convoy's
     * createdAt instead.
     */
    private var sessionStartTime: Long = 0L

    /**
     * Updated on every location report, even with no convoy active, so createConvoy can place the
     * leader at the last seen position.
     */
    var lastKnownLocation: Pair<Double, Double>? = null

    /**
     * The order matters. prefs must exist before the loaders read it. The cached profile is loaded
     * before the archive, so the user id resolved below matches the one loadCachedUserProfile
     * already attached for, and the attach guard then returns early.
     */
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("cqnvoy_prefs", Context.MODE_PRIVATE)
        loadCachedUserProfile()
        restoreSessionIfAny()
        loadTripArchive()
        // A blank stored id counts as absent, so the signed-in Firebase uid is used instead. With
        // neither, no archive listener is attached.
        val activeUserId = _currentUser.value?.id?.takeIf { it.isNotBlank() } ?: auth.currentUser?.uid
        if (!activeUserId.isNullOrBlank()) {
            attachTripArchiveListener(activeUserId)
        }
    }

    /**
     * Serialises the whole list into one JSON array stored under trip_archive_json, replacing any
     * earlier archive. Its keys must stay in step with loadTripArchive, parseTripTelemetry and
     * tripToMap.
     */
    internal fun persistTripsToPrefs(trips: List<TripTelemetry>) {
        try {
            val array = org.json.JSONArray()
            trips.forEach { t ->
                val obj = org.json.JSONObject().apply {
                    put("tripId", t.tripId)
                    put("convoyId", t.convoyId)
                    put("convoyName", t.convoyName)
                    put("travelMode", t.travelMode)
                    put("startedAt", t.startedAt)
                    put("endedAt", t.endedAt)
                    // Float fields are written as doubles; loadTripArchive reads them back with
                    // optDouble and narrows them to Float again.
                    put("totalDistanceKm", t.totalDistanceKm.toDouble())
                    put("topSpeedKmh", t.topSpeedKmh.toDouble())
                    put("avgSpeedKmh", t.avgSpeedKmh.toDouble())
                    put("participantCount", t.participantCount)
                    put("waypointsCount", t.waypointsCount)
                    put("destinationName", t.destinationName)
                    put("destinationLat", t.destinationLat)
                    put("destinationLng", t.destinationLng)
                    val namesArr = org.json.JSONArray()
                    t.participantNames.forEach { namesArr.put(it) }
                    put("participantNames", namesArr)
                    val pathArr = org.json.JSONArray()
                    t.trailPoints.forEach { tp ->
                        val pObj = org.json.JSONObject().apply {
                            put("latitude", tp.latitude)
                            put("longitude", tp.longitude)
                            put("timestamp", tp.timestamp)
                            put("speedKmh", tp.speedKmh.toDouble())
                        }
                        pathArr.put(pObj)
                    }
                    put("trailPoints", pathArr)
                }
                array.put(obj)
            }
            // apply commits asynchronously. When prefs is null nothing is stored, but the
            // in-memory list the caller already published remains.
            prefs?.edit()?.putString("trip_archive_json", array.toString())?.apply()
        } catch (e: Exception) {
            // Any failure is only printed, so callers never learn that the cache is stale.
            e.printStackTrace()
        }
    }

    /**
     * Builds a trip from a database snapshot and tolerates absent or mistyped fields. Numbers are
     * read as Number rather than a fixed type, because the database can return a whole value as
     * Long and a fraction as Double. For example, totalDistanceKm stored as 12 arrives as Long 12
     * and becomes 12.0f.
     */
    internal fun parseTripTelemetry(snap: DataSnapshot): TripTelemetry? {
        try {
            // The explicit tripId wins, then the snapshot key. Only when both are missing is the
            // entry skipped with null.
            val tripId = snap.child("tripId").getValue(String::class.java) ?: snap.key ?: return null
            val convoyId = snap.child("convoyId").getValue(String::class.java) ?: ""
            val convoyName = snap.child("convoyName").getValue(String::class.java) ?: ""
            // A missing travel mode defaults to car, matching the default in loadTripArchive.
            val travelMode = snap.child("travelMode").getValue(String::class.java) ?: "car"
            val startedAt = snap.child("startedAt").value.let { (it as? Number)?.toLong() ?: 0L }
            val endedAt = snap.child("endedAt").value.let { (it as? Number)?.toLong() ?: 0L }
            val totalDistanceKm = snap.child("totalDistanceKm").value.let { (it as? Number)?.toFloat() ?: 0f }
            val topSpeedKmh = snap.child("topSpeedKmh").value.let { (it as? Number)?.toFloat() ?: 0f }
            val avgSpeedKmh = snap.child("avgSpeedKmh").value.let { (it as? Number)?.toFloat() ?: 0f }
            val participantCount = snap.child("participantCount").value.let { (it as? Number)?.toInt() ?: 0 }
            val waypointsCount = snap.child("waypointsCount").value.let { (it as? Number)?.toInt() ?: 0 }
            val destinationName = snap.child("destinationName").getValue(String::class.java) ?: ""
            val destLat = snap.child("destinationLat").value.let { (it as? Number)?.toDouble() ?: 0.0 }
            val destLng = snap.child("destinationLng").value.let { (it as? Number)?.toDouble() ?: 0.0 }

            // Entries that are not strings are dropped, so this list can be shorter than
            // participantCount.
            val namesList = mutableListOf<String>()
            val namesSnap = snap.child("participantNames")
            namesSnap.children.forEach { p ->
                val name = p.getValue(String::class.java)
                if (name != null) namesList.add(name)
            }

            val trailPointsList = mutableListOf<TrailPoint>()
            val trailPointsSnap = snap.child("trailPoints")
            // Missing coordinates, timestamps or speeds become zero instead of skipping the point,
            // so each child yields exactly one TrailPoint.
            trailPointsSnap.children.forEach { p ->
                val lat = p.child("latitude").value.let { (it as? Number)?.toDouble() ?: 0.0 }
                val lng = p.child("longitude").value.let { (it as? Number)?.toDouble() ?: 0.0 }
                val ts = p.child("timestamp").value.let { (it as? Number)?.toLong() ?: 0L }
                val spd = p.child("speedKmh").value.let { (it as? Number)?.toFloat() ?: 0f }
                trailPointsList.add(
                    TrailPoint(
                        latitude = lat,
                        longitude = lng,
                        timestamp = ts,
                        speedKmh = spd
                    )
                )
            }

            return TripTelemetry(
                tripId = tripId,
                convoyId = convoyId,
                convoyName = convoyName,
                travelMode = travelMode,
                startedAt = startedAt,
                endedAt = endedAt,
                totalDistanceKm = totalDistanceKm,
                topSpeedKmh = topSpeedKmh,
                avgSpeedKmh = avgSpeedKmh,
                participantCount = participantCount,
                trailPoints = trailPointsList,
                waypointsCount = waypointsCount,
                destinationName = destinationName,
                destinationLat = destLat,
                destinationLng = destLng,
                participantNames = namesList
            )
        } catch (e: Exception) {
            // Any exception yields null for the whole trip rather than a partly filled one.
            return null
        }
    }

    /**
     * Produces the map written to users/<id>/trip_archive/<tripId>, using the same keys
     * parseTripTelemetry reads. Lists are stored as child nodes keyed by their index.
     */
    internal fun tripToMap(t: TripTelemetry): Map<String, Any?> {
        return mapOf(
            "tripId" to t.tripId,
            "convoyId" to t.convoyId,
            "convoyName" to t.convoyName,
            "travelMode" to t.travelMode,
            "startedAt" to t.startedAt,
            "endedAt" to t.endedAt,
            "totalDistanceKm" to t.totalDistanceKm.toDouble(),
            "topSpeedKmh" to t.topSpeedKmh.toDouble(),
            "avgSpeedKmh" to t.avgSpeedKmh.toDouble(),
            "participantCount" to t.participantCount,
            "waypointsCount" to t.waypointsCount,
            "destinationName" to t.destinationName,
            "destinationLat" to t.destinationLat,
            "destinationLng" to t.destinationLng,
            "participantNames" to t.participantNames,
            "trailPoints" to t.trailPoints.map { tp ->
                mapOf(
                    "latitude" to tp.latitude,
                    "longitude" to tp.longitude,
                    "timestamp" to tp.timestamp,
                    "speedKmh" to tp.speedKmh.toDouble()
                )
            }
        )
    }

    /**
     * Rebuilds pastTrips from the JSON written by persistTripsToPrefs, using a zero, empty or car
     * default for each absent field.
     */
    private fun loadTripArchive() {
        val archiveJson = prefs?.getString("trip_archive_json", null)
        if (!archiveJson.isNullOrBlank()) {
            try {
                val array = org.json.JSONArray(archiveJson)
                val list = mutableListOf<TripTelemetry>()
                for (i in 0 until array.length()) {
                    // getJSONObject throws for an entry that is not an object. That sends control
                    // to the catch below, which discards the whole archive rather than skipping
                    // one trip.
                    val obj = array.getJSONObject(i)
                    val pathArr = obj.optJSONArray("trailPoints")
                    val trailPoints = mutableListOf<TrailPoint>()
                    if (pathArr != null) {
                        for (j in 0 until pathArr.length()) {
                            val p = pathArr.getJSONObject(j)
                            trailPoints.add(
                                TrailPoint(
                                    latitude = p.optDouble("latitude", 0.0),
                                    longitude = p.optDouble("longitude", 0.0),
                                    timestamp = p.optLong("timestamp", 0L),
                                    speedKmh = p.optDouble("speedKmh", 0.0).toFloat()
                                )
                            )
                        }
                    }
                    val pArr = obj.optJSONArray("participantNames")
                    val pNames = mutableListOf<String>()
                    if (pArr != null) {
                        for (j in 0 until pArr.length()) {
                            // optString returns an empty string instead of throwing when an entry
                            // is absent, so each index yields one name.
                            pNames.add(pArr.optString(j))
                        }
                    }
                    list.add(
                        TripTelemetry(
                            tripId = obj.optString("tripId", ""),
                            convoyId = obj.optString("convoyId", ""),
                            convoyName = obj.optString("convoyName", ""),
                            travelMode = obj.optString("travelMode", "car"),
                            startedAt = obj.optLong("startedAt", 0L),
                            endedAt = obj.optLong("endedAt", 0L),
                            totalDistanceKm = obj.optDouble("totalDistanceKm", 0.0).toFloat(),
                            topSpeedKmh = obj.optDouble("topSpeedKmh", 0.0).toFloat(),
                            avgSpeedKmh = obj.optDouble("avgSpeedKmh", 0.0).toFloat(),
                            participantCount = obj.optInt("participantCount", 0),
                            trailPoints = trailPoints,
                            waypointsCount = obj.optInt("waypointsCount", 0),
                            destinationName = obj.optString("destinationName", ""),
                            destinationLat = obj.optDouble("destinationLat", 0.0),
                            destinationLng = obj.optDouble("destinationLng", 0.0),
                            participantNames = pNames
                        )
                    )
                }
                // Published only after every entry has parsed, so observers never see a partial
                // archive.
                _pastTrips.value = list
            } catch (e: Exception) {
                // A corrupt cache is treated as no archive. The stored string itself stays in
                // place until the next persist overwrites it.
                _pastTrips.value = emptyList()
            }
        } else {
            _pastTrips.value = emptyList()
        }
    }

    /**
     * Public entry point for remote archive syncing for whichever user is current. It does nothing
     * without an id and returns at once when that user's listener is already attached.
     */
    fun syncTripArchive() {
        val activeUserId = _currentUser.value?.id?.takeIf { it.isNotBlank() }
            ?: auth.currentUser?.uid
        if (!activeUserId.isNullOrBlank()) {
            attachTripArchiveListener(activeUserId)
        }
    }

    /**
     * Keeps at most one archive listener. For the same user with a live listener this is a no-op;
     * for a different user the old listener is removed first.
     */
    fun attachTripArchiveListener(userId: String) {
        if (userId.isBlank()) return
        if (currentArchiveUserId == userId && tripArchiveListener != null) return
        
        detachTripArchiveListener()
        currentArchiveUserId = userId
        // The listener object is given the id of the user it serves.
        val listener = TripArchiveListener(userId)
        tripArchiveListener = listener
        // addValueEventListener keeps delivering the whole trip_archive node on each change until
        // detachTripArchiveListener removes it.
        db.getReference("users").child(userId).child("trip_archive")
            .addValueEventListener(listener)
    }

    /**
     * Copies both fields into locals and removes the listener at the path it was registered under.
     * The fields are cleared even when removal fails, so a later attach starts fresh.
     */
    fun detachTripArchiveListener() {
        val listener = tripArchiveListener
        val userId = currentArchiveUserId
        if (listener != null && userId != null && userId.isNotBlank()) {
            try {
                db.getReference("users").child(userId).child("trip_archive")
                    .removeEventListener(listener)
            } catch (_: Exception) {}
        }
        tripArchiveListener = null
        currentArchiveUserId = null
    }

    /**
     * Adds or replaces a trip by tripId, publishes and caches the new list, then writes the trip
     * under the current user when one can be resolved. For a list [B, A], saving A' with A's id
     * gives [A', B].
     */
    fun saveTripToArchive(trip: TripTelemetry) {
        val current = _pastTrips.value.toMutableList()
        current.removeAll { it.tripId == trip.tripId }
        current.add(0, trip)
        _pastTrips.value = current
        persistTripsToPrefs(current)

        // Firebase sync
        val activeUserId = _currentUser.value?.id?.takeIf { it.isNotBlank() }
            ?: auth.currentUser?.uid
        if (!activeUserId.isNullOrBlank()) {
            try {
                // setValue is not awaited. The id is recorded in synced_trip_ids right after the
                // write is issued, not when the server confirms it.
                db.getReference("users").child(activeUserId).child("trip_archive").child(trip.tripId)
                    .setValue(tripToMap(trip))
                // The set returned by getStringSet is copied before editing, because Android does
                // not allow that instance to be modified in place.
                val syncedIds = prefs?.getStringSet("synced_trip_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
                syncedIds.add(trip.tripId)
                prefs?.edit()?.putStringSet("synced_trip_ids", syncedIds)?.apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a fixed two-hour walking trip from a hard-coded path and stores it through
     * saveTripToArchive, the same path a real trip takes. onComplete always receives true.
     */
    fun seedTestWalkingTrip(onComplete: ((Boolean) -> Unit)? = null) {
        val activeUserId = _currentUser.value?.id?.takeIf { it.isNotBlank() }
            ?: auth.currentUser?.uid
            
        val now = System.currentTimeMillis()
        // 2 × 60 × 60 × 1000 = 7,200,000 ms.
        val durationMs = 2 * 60 * 60 * 1000L // 2 hours
        val startTime = now - durationMs

        val rawPoints = listOf(
            41.0475 to 29.0263,
            41.0492 to 29.0278,
            41.0515 to 29.0295,
            41.0538 to 29.0312,
            41.0560 to 29.0330,
            41.0585 to 29.0351,
            41.0612 to 29.0375,
            41.0638 to 29.0398,
            41.0665 to 29.0418,
            41.0690 to 29.0430,
            41.0715 to 29.0435,
            41.0740 to 29.0438,
            41.0766 to 29.0435,
            41.0792 to 29.0442,
            41.0820 to 29.0460,
            41.0845 to 29.0488,
            41.0870 to 29.0520,
            41.0895 to 29.0555,
            41.0920 to 29.0585,
            41.0945 to 29.0610
        )

        // With 20 points this is 360,000 ms, or six minutes per step. The last point therefore
        // sits at 19 × 6 = 114 minutes, six minutes before endedAt.
        val durationPerStep = durationMs / rawPoints.size
        // For index 7, 7 % 5 = 2 gives 4.8 + 0.7 = 5.5 km/h; the pattern repeats every five
        // points.
        val path = rawPoints.mapIndexed { index, pair ->
            val speed = 4.8f + (index % 5) * 0.35f // Walking speed shifts around 4.8–6.2 km/h
            TrailPoint(
                latitude = pair.first,
                longitude = pair.second,
                timestamp = startTime + index * durationPerStep,
                speedKmh = speed
            )
        }

        // The distance, speeds and counts are fixed values, not derived from the path points. The
        // id takes the last six digits of the clock, which repeat every 1,000,000 ms, so two seeds
        // that land on the same digits replace one another in the archive.
        val trip = TripTelemetry(
            tripId = "trip_walk_${System.currentTimeMillis().toString().takeLast(6)}",
            convoyId = "convoy_walk_test",
            convoyName = "Bosphorus Coastal Walk",
            travelMode = "WALKING",
            startedAt = startTime,
            endedAt = now,
            totalDistanceKm = 12.4f,
            topSpeedKmh = 6.4f,
            avgSpeedKmh = 5.2f,
            participantCount = 3,
            trailPoints = path,
            waypointsCount = 1,
            destinationName = "Rumeli Hisar\u0131",
            destinationLat = 41.0945,
            destinationLng = 29.0610,
            participantNames = listOf("Pilot", "Can", "Zeynep")
        )

        // Goes through the normal save path, so the trip is cached in prefs and written to the
        // database when a user id can be resolved.
        saveTripToArchive(trip)
        onComplete?.invoke(true)
    }

    /**
     * Removes the trip from the list, the prefs cache, the synced-id set and the database. An
     * unknown id leaves the list as it was, but the cache is still rewritten and the remote
     * removal is still issued.
     */
    fun deleteTripFromArchive(tripId: String) {
        val current = _pastTrips.value.filter { it.tripId != tripId }
        _pastTrips.value = current
        persistTripsToPrefs(current)
        val syncedIds = prefs?.getStringSet("synced_trip_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
        syncedIds.remove(tripId)
        prefs?.edit()?.putStringSet("synced_trip_ids", syncedIds)?.apply()

        val activeUserId = _currentUser.value?.id?.takeIf { it.isNotBlank() }
            ?: auth.currentUser?.uid
        if (!activeUserId.isNullOrBlank()) {
            try {
                db.getReference("users").child(activeUserId).child("trip_archive").child(tripId).removeValue()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Moving the marker to now means only messages with later timestamps count from here on. The
     * count is zeroed at once instead of waiting for the next messages snapshot.
     */
    fun markChatAsRead() {
        lastReadChatTimestamp = System.currentTimeMillis()
        _unreadChatCount.value = 0
    }

    /**
     * Reads the saved convoy once at start-up. A live convoy is published and followed by the
     * ongoing listener. An ended one goes through the normal cleanup, which finds no session
     * points after a restart and only clears state. A missing one just drops the saved id.
     */
    private fun restoreSessionIfAny() {
        val savedConvoyId = prefs?.getString("active_convoy_id", null)
        if (!savedConvoyId.isNullOrBlank()) {
            try {
                db.getReference("convoys").child(savedConvoyId)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            if (snapshot.exists()) {
                                val convoy = parseConvoy(snapshot)
                                // For an existing snapshot, parseConvoy returns a convoy unless
                                // its fallback mapping also fails.
                                if (convoy != null && !convoy.isEnded) {
                                    _activeConvoy.value = convoy
                                    attachConvoyListener(convoy.id)
                                } else {
                                    // Handle removed or ended convoy cleanup
                                    if (convoy != null && convoy.isEnded) {
                                        cleanUpEndedConvoyLocally()
                                    } else {
                                        prefs?.edit()?.remove("active_convoy_id")?.apply()
                                    }
                                }
                            } else {
                                prefs?.edit()?.remove("active_convoy_id")?.apply()
                            }
                        }
                        // On a cancelled read the saved id is kept, so the next initialize tries
                        // again.
                        override fun onCancelled(error: DatabaseError) {}
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the starting profile from the prefs cache, falling back field by field to the
     * signed-in Firebase user, then normalises the creator and moderator flags before publishing.
     * Nothing is published without a uid.
     */
    private fun loadCachedUserProfile() {
        val uid = prefs?.getString("user_id", null) ?: auth.currentUser?.uid
        
        // The username comes from the cache, then the Firebase display name, then the part of the
        // e-mail before the first @. If all are missing, Driver is used when the profile is built.
        val savedUsername = prefs?.getString("user_username", null) ?: run {
            val displayName = auth.currentUser?.displayName
            if (displayName != null && displayName.isNotBlank()) displayName
            else auth.currentUser?.email?.substringBefore("@")
        }
        
        var firstName = prefs?.getString("user_first_name", "") ?: ""
        var lastName = prefs?.getString("user_last_name", "") ?: ""
        val email = prefs?.getString("user_email", null) ?: auth.currentUser?.email ?: ""
        val phoneNumber = prefs?.getString("user_phone", null) ?: auth.currentUser?.phoneNumber ?: ""
        val avatarUrl = prefs?.getString("user_avatar", null) ?: auth.currentUser?.photoUrl?.toString() ?: ""
        var roleStr = prefs?.getString("user_role", "USER") ?: "USER"
        var isCreator = prefs?.getBoolean("user_is_creator", false) ?: false
        var isVerified = prefs?.getBoolean("user_is_verified", false) ?: false
        var isModerator = prefs?.getBoolean("user_is_moderator", false) ?: false
        // A tier of 3 for a creator is only the default for an absent key; a stored tier is used
        // as it is.
        var premiumTier = prefs?.getInt("user_premium_tier", if (isCreator || roleStr.equals("CREATOR", ignoreCase = true)) 3 else 0) ?: (if (isCreator || roleStr.equals("CREATOR", ignoreCase = true)) 3 else 0)

        // A creator role string is enough to mark the profile as creator and verified, even when
        // the stored flags say false.
        if ((isCreator || roleStr.equals("CREATOR", ignoreCase = true))) {
            isCreator = true
            isVerified = true
        }

        // Only raises the moderator flag; a stored true is never cleared here.
        if (roleStr.equals("MODERATOR", ignoreCase = true)) {
            isModerator = true
        }

        if (firstName.isBlank() && lastName.isBlank()) {
            // With no cached names, a display name such as A B C is split on runs of whitespace
            // into first name A and last name B C.
            auth.currentUser?.displayName?.takeIf { it.isNotBlank() }?.let { dName ->
                val parts = dName.trim().split(Regex("\\s+"))
                firstName = parts.firstOrNull() ?: ""
                lastName = if (parts.size > 1) parts.drop(1).joinToString(" ") else ""
            }
        }

        // Without a uid the profile stays null and no friends or archive listener is attached.
        if (!uid.isNullOrBlank()) {
            val user = UserProfile(
                id = uid,
                firstName = firstName,
                lastName = lastName,
                username = savedUsername ?: "Driver",
                email = email,
                phoneNumber = phoneNumber,
                avatarUrl = avatarUrl,
                role = if (isCreator) "CREATOR" else roleStr,
                isCreator = isCreator,
                isVerified = isVerified,
                isModerator = isModerator,
                premiumTier = premiumTier
            )
            // Published before the database fetch, so observers get the cached profile at once.
            _currentUser.value = user

            // Fetch the latest profile from the database
            fetchUserProfileFromDb(uid)
            // Both listeners are attached here for the cached uid. initialize's later archive
            // attach for the same id then returns at once.
            attachFriendsListener(uid)
            attachTripArchiveListener(uid)
        }
    }

    /**
     * Issues a one-shot read of users/<uid>, handled by UserProfileFetchListener. onComplete gets
     * null here only when issuing the read throws.
     */
    fun fetchUserProfileFromDb(uid: String, onComplete: ((UserProfile?) -> Unit)? = null) {
        try {
            db.getReference("users").child(uid)
                .addListenerForSingleValueEvent(UserProfileFetchListener(uid, onComplete))
        } catch (e: Exception) {
            e.printStackTrace()
            onComplete?.invoke(null)
        }
    }

    /**
     * The single path for replacing the profile. It normalises the creator flags, publishes the
     * result and caches it in prefs, and can merge the fields into users/<id> and the usernames
     * index. It then re-attaches the friends and archive listeners for the profile's id.
     */
    fun setUserProfile(profile: UserProfile, syncToDb: Boolean = true) {
        val effectiveCreator = profile.isEffectiveCreator

        // For an effective creator, the role, verification and tier are forced to CREATOR, true
        // and 3, whatever the passed profile holds. updatePremiumTier also goes through this step.
        val finalProfile = profile.copy(
            role = if (effectiveCreator) "CREATOR" else profile.role,
            isCreator = effectiveCreator,
            isVerified = if (effectiveCreator) true else profile.isVerified,
            premiumTier = if (effectiveCreator) 3 else profile.premiumTier
        )

        // The name this account held until now, so that a rename frees its index entry
        val previousUsername = _currentUser.value?.takeIf { it.id == finalProfile.id }?.username
        _currentUser.value = finalProfile
        // Update SharedPreferences cache immediately
        prefs?.edit()?.apply {
            putString("user_id", finalProfile.id)
            if (finalProfile.username.isNotBlank()) putString("user_username", finalProfile.username)
            if (finalProfile.firstName.isNotBlank()) putString("user_first_name", finalProfile.firstName)
            if (finalProfile.lastName.isNotBlank()) putString("user_last_name", finalProfile.lastName)
            if (finalProfile.email.isNotBlank()) putString("user_email", finalProfile.email)
            if (finalProfile.phoneNumber.isNotBlank()) putString("user_phone", finalProfile.phoneNumber)
            if (finalProfile.avatarUrl.isNotBlank()) putString("user_avatar", finalProfile.avatarUrl)
            putString("user_role", finalProfile.role)
            putBoolean("user_is_creator", finalProfile.isCreator)
            putBoolean("user_is_verified", finalProfile.isVerified)
            putBoolean("user_is_moderator", finalProfile.isModerator)
            putInt("user_premium_tier", finalProfile.premiumTier)
        }?.apply()

        if (syncToDb) {
            try {
                // Each flag and the tier are written under both a camelCase and a snake_case key,
                // and the phone number below under three keys. Readers using any of these
                // spellings see the same value.
                val updates = hashMapOf<String, Any?>(
                    "id" to finalProfile.id,
                    "username" to finalProfile.username,
                    "email" to finalProfile.email,
                    "role" to finalProfile.role,
                    "isCreator" to finalProfile.isCreator,
                    "is_creator" to finalProfile.isCreator,
                    "isVerified" to finalProfile.isVerified,
                    "is_verified" to finalProfile.isVerified,
                    "isModerator" to finalProfile.isModerator,
                    "is_moderator" to finalProfile.isModerator,
                    "premiumTier" to finalProfile.premiumTier,
                    "premium_tier" to finalProfile.premiumTier
                )
                // As with the cache, blank names, phone and avatar are left out of the update, so
                // they do not clear the stored values.
                if (finalProfile.firstName.isNotBlank()) {
                    updates["firstName"] = finalProfile.firstName
                    updates["first_name"] = finalProfile.firstName
                }
                if (finalProfile.lastName.isNotBlank()) {
                    updates["lastName"] = finalProfile.lastName
                    updates["last_name"] = finalProfile.lastName
                }
                if (finalProfile.phoneNumber.isNotBlank()) {
                    updates["phoneNumber"] = finalProfile.phoneNumber
                    updates["phone_number"] = finalProfile.phoneNumber
                    updates["phone"] = finalProfile.phoneNumber
                }
                if (finalProfile.avatarUrl.isNotBlank()) {
                    updates["avatarUrl"] = finalProfile.avatarUrl
                }

                // updateChildren merges, so fields of users/<id> that are not in the map, such as
                // friends and trip_archive, are kept.
                db.getReference("users").child(finalProfile.id).updateChildren(updates)

                // Ensure username-to-email index is in sync. A name that another e-mail owns stays
                // theirs; a renamed account's old entry goes once the new one is written.
                if (finalProfile.username.isNotBlank() && finalProfile.email.isNotBlank()) {
                    // The index maps a lowercased, trimmed username to the trimmed e-mail.
                    // resolveUsernameToEmail lowercases its input the same way, so Kit and kit
                    // find the same entry.
                    val email = finalProfile.email.trim()
                    val usernames = db.getReference("usernames")
                    val key = finalProfile.username.lowercase().trim()
                    // oldKey is null when the account had no previous name. It is also null when a
                    // rename only changes case or surrounding spaces, because the key is then the
                    // same.
                    val oldKey = previousUsername?.lowercase()?.trim()?.takeIf { it.isNotBlank() && it != key }
                    usernames.child(key).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // An entry that holds a different e-mail ends the update here. A
                            // missing entry gives null, and null == false is false, so the name is
                            // claimed below.
                            if (snapshot.getValue(String::class.java)?.equals(email, ignoreCase = true) == false) return
                            usernames.child(key).setValue(email)
                            // Without a rename there is no old entry to clear.
                            if (oldKey == null) return
                            usernames.child(oldKey).addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(old: DataSnapshot) {
                                    // The old entry is removed only if it still maps to this
                                    // e-mail. A missing value compares as not equal, so nothing is
                                    // removed.
                                    if (old.getValue(String::class.java).equals(email, ignoreCase = true)) usernames.child(oldKey).removeValue()
                                }
                                override fun onCancelled(error: DatabaseError) {}
                            })
                        }
                        override fun onCancelled(error: DatabaseError) {}
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Unlike the archive attach, this always replaces the friends listener, even for the same
        // user.
        attachFriendsListener(finalProfile.id)
        attachTripArchiveListener(finalProfile.id)
    }

    /**
     * Submits identity details to the database for verification review.
     */
    fun verifyUserIdentity(
        legalName: String,
        birthdayStr: String,
        idNumber: String,
        country: String,
        province: String,
        onComplete: (Boolean, String?) -> Unit
    ) {
        // Needs a published profile; without one the callback reports failure at once and nothing
        // is written.
        val user = _currentUser.value
        if (user == null) {
            onComplete(false, "No active user")
            return
        }
        // A nine-character ID such as 123456789 is stored as *****6789. Four characters or fewer
        // become **** and keep none of the number.
        try {
            // Only the last four characters of the ID number are stored
            val maskedIdNumber = if (idNumber.length > 4) {
                "*".repeat(idNumber.length - 4) + idNumber.takeLast(4)
            } else {
                "****"
            }

            // The birthday and names are stored as given after trimming; no format is checked
            // here.
            val verificationRequest = hashMapOf<String, Any?>(
                "userId" to user.id,
                "legalName" to legalName.trim(),
                "birthday" to birthdayStr.trim(),
                "maskedIdNumber" to maskedIdNumber,
                "country" to country.trim(),
                "province" to province.trim(),
                "status" to "PENDING_REVIEW",
                "submittedAt" to System.currentTimeMillis()
            )
            // setValue replaces the whole verification_requests node, so a new submission
            // overwrites the previous one. The callback gets the task's success and its exception
            // message, if any.
            db.getReference("users").child(user.id).child("verification_requests")
                .setValue(verificationRequest)
                .addOnCompleteListener { task -> onComplete(task.isSuccessful, task.exception?.message) }
        } catch (e: Exception) {
            onComplete(false, e.message)
        }
    }

    /**
     * Update premium tier for current logged in user
     */
    fun updatePremiumTier(tier: Int, onComplete: ((Boolean) -> Unit)? = null) {
        // Goes through setUserProfile, so a creator stays at tier 3 whatever tier is requested.
        // onComplete reports true as soon as the write is issued, not when the database confirms
        // it.
        val currentUser = _currentUser.value
        if (currentUser == null) {
            onComplete?.invoke(false)
            return
        }
        val updatedProfile = currentUser.copy(premiumTier = tier)
        setUserProfile(updatedProfile)
        onComplete?.invoke(true)
    }

    /**
     * Change another user's role globally in the database (Creator only)
     */
    fun setUserRoleInDatabase(
        targetUserId: String,
        newRole: String,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        // Proceeds only when the local profile is a creator by flag or by role string. Otherwise
        // the callback gets false and nothing is written.
        val user = _currentUser.value
        if (user == null || (!user.isCreator && !user.role.equals("CREATOR", ignoreCase = true))) {
            onComplete?.invoke(false)
            return
        }

        // The role is compared without regard to case but stored uppercased and trimmed, so
        // moderator is stored as MODERATOR with isModerator true.
        val newIsCreator = newRole.equals("CREATOR", ignoreCase = true)
        val newIsModerator = newRole.equals("MODERATOR", ignoreCase = true)

        // Both flags are written under both key spellings. For a role other than CREATOR or
        // MODERATOR, both flags become false.
        val updates = hashMapOf<String, Any>(
            "role" to newRole.uppercase().trim(),
            "isCreator" to newIsCreator,
            "is_creator" to newIsCreator,
            "isModerator" to newIsModerator,
            "is_moderator" to newIsModerator
        )
        // Verification and tier are only raised for a creator; other roles keep the stored ones,
        // as the local profile does.
        if (newIsCreator) updates.putAll(mapOf("isVerified" to true, "is_verified" to true, "premiumTier" to 3, "premium_tier" to 3))
        try {
            // The callback runs after the server answers. On success, when the target is the
            // signed-in user, the local profile is updated through setUserProfile, which writes
            // the same fields once more.
            db.getReference("users").child(targetUserId).updateChildren(updates).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val currentUserLocal = _currentUser.value
                    if (currentUserLocal != null && currentUserLocal.id == targetUserId) {
                        setUserProfile(
                            currentUserLocal.copy(
                                role = newRole.uppercase().trim(),
                                isCreator = newIsCreator,
                                isVerified = if (newIsCreator) true else currentUserLocal.isVerified,
                                isModerator = newIsModerator,
                                premiumTier = (if (newIsCreator) 3 else currentUserLocal.premiumTier)
                            )
                        )
                    }
                }
                // Reached on success and on failure, so the caller always hears back once.
                onComplete?.invoke(task.isSuccessful)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onComplete?.invoke(false)
        }
    }

    /**
     * Removes any existing friends listener from the path it was registered under and adds a new
     * one for userId. Exactly one friends listener is live afterwards.
     */
    fun attachFriendsListener(userId: String) {
        friendsListener?.let {
            try {
                // When no previous user id was recorded, removal is tried under the new userId
                // instead.
                db.getReference("users").child(friendsListenerUserId ?: userId).child("friends").removeEventListener(it)
            } catch (_: Exception) {}
        }
        
        // The listener object itself carries no user id; the path below decides which list it
        // receives.
        val listener = FriendsListener()
        friendsListener = listener
        friendsListenerUserId = userId
        db.getReference("users").child(userId).child("friends").addValueEventListener(listener)
    }

    /**
     * Adds or updates a friend locally and writes the link on both sides: the target goes under my
     * friends, and my own record goes under theirs.
     */
    fun addFriend(targetUser: FriendUser, onComplete: ((Boolean) -> Unit)? = null) {
        // Without a published profile, a minimal one is built from the Firebase user. With
        // neither, the callback gets false and nothing changes.
        val currentUserLocal = _currentUser.value ?: run {
            val fallbackUser = auth.currentUser?.let { firebaseUser ->
                UserProfile(
                    id = firebaseUser.uid,
                    username = firebaseUser.displayName ?: firebaseUser.email?.substringBefore("@") ?: "Driver",
                    email = firebaseUser.email ?: ""
                )
            }
            
            if (fallbackUser != null) {
                fallbackUser
            } else {
                onComplete?.invoke(false)
                return
            }
        }

        // My own entry as the target will see it. The display name prefers first and last name and
        // falls back to the username.
        val currentFriendObj = FriendUser(
            userId = currentUserLocal.id,
            displayName = if (currentUserLocal.firstName.isNotBlank()) "${currentUserLocal.firstName} ${currentUserLocal.lastName}".trim() else currentUserLocal.username,
            username = currentUserLocal.username,
            email = currentUserLocal.email,
            avatarUrl = currentUserLocal.avatarUrl,
            activeConvoyId = _activeConvoy.value?.id,
            activeConvoyName = _activeConvoy.value?.name
        )

        // A target with no active convoy recorded takes on mine.
        val finalTargetUser = targetUser.copy(
            activeConvoyId = targetUser.activeConvoyId ?: _activeConvoy.value?.id,
            activeConvoyName = targetUser.activeConvoyName ?: _activeConvoy.value?.name
        )

        // Save locally
        val current = _friends.value.toMutableList()
        // Upsert by userId, so adding the same friend twice replaces the entry instead of
        // duplicating it.
        val index = current.indexOfFirst { it.userId == finalTargetUser.userId }
        if (index >= 0) {
            current[index] = finalTargetUser
        } else {
            current.add(finalTargetUser)
        }
        _friends.value = current
        // Reported as success right after the local update, before either database write is
        // issued.
        onComplete?.invoke(true)

        try {
            // Write current user's friends subnode containing finalTargetUser
            db.getReference("users").child(currentUserLocal.id).child("friends")
                .child(finalTargetUser.userId)
                .setValue(finalTargetUser)

            // SYMMETRIC: Write to target user's friends subnode too!
            try {
                // Wrapped in its own try, so a failure here is swallowed without touching the
                // local list or the write already issued.
                db.getReference("users").child(finalTargetUser.userId).child("friends")
                    .child(currentUserLocal.id)
                    .setValue(currentFriendObj)
            } catch (e: Exception) {
                // Ignored
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Validates the name, then hands a users query on the username field to
     * AddFriendByUsernameListener, which reports through onResult.
     */
    fun addFriendByUsername(username: String, onResult: (Boolean, String?) -> Unit) {
        // Whitespace and one leading @ are removed, so " @kit " becomes kit.
        val targetUsername = username.trim().removePrefix("@")
        if (targetUsername.isBlank()) {
            onResult(false, "Please enter a valid username")
            return
        }

        val currentUserLocal = _currentUser.value ?: run {
            val fallbackUser = auth.currentUser?.let { firebaseUser ->
                UserProfile(
                    id = firebaseUser.uid,
                    username = firebaseUser.displayName ?: "Driver"
                )
            }
            if (fallbackUser != null) {
                fallbackUser
            } else {
                onResult(false, "You must be logged in")
                return
            }
        }

        // The self check compares case-insensitively with the local username only. The lookup
        // below uses targetUsername as typed, without lowercasing it.
        if (targetUsername.equals(currentUserLocal.username, ignoreCase = true)) {
            onResult(false, "You cannot add yourself as friend")
            return
        }

        // Lookup username in Firebase
        db.getReference("users").orderByChild("username").equalTo(targetUsername)
            .addListenerForSingleValueEvent(AddFriendByUsernameListener(targetUsername, onResult))
    }

    /**
     * Checks only the local friends list, so it reflects whatever the last friends snapshot or
     * addFriend left there.
     */
    fun isFriend(userId: String): Boolean {
        return _friends.value.any { it.userId == userId }
    }

    /**
     * Resolves a username to its linked email address using the 'usernames' directory.
     */
    fun resolveUsernameToEmail(username: String, onResult: (String?) -> Unit) {
        // @Kit becomes kit, the same key shape that setUserProfile writes.
        val cleanUsername = username.trim().removePrefix("@").lowercase()
        if (cleanUsername.isBlank()) {
            onResult(null)
            return
        }

        // Sign in anonymously first when no user is signed in
        if (auth.currentUser != null) {
            resolveUsernameToEmailExecuteLookup(cleanUsername, onResult)
        } else {
            try {
                // With no signed-in user, an anonymous sign-in is attempted first. The lookup runs
                // whether sign-in succeeds, fails or throws, so onResult is called once on every
                // path.
                auth.signInAnonymously()
                    .addOnSuccessListener {
                        resolveUsernameToEmailExecuteLookup(cleanUsername, onResult)
                    }
                    .addOnFailureListener {
                        // Fallback lookup anyway
                        resolveUsernameToEmailExecuteLookup(cleanUsername, onResult)
                    }
            } catch (e: Exception) {
                resolveUsernameToEmailExecuteLookup(cleanUsername, onResult)
            }
        }
    }

    /**
     * Delivers the e-mail stored for the key. It delivers null when there is no entry, when the
     * read is cancelled or when issuing the read throws.
     */
    private fun resolveUsernameToEmailExecuteLookup(cleanUsername: String, onResult: (String?) -> Unit) {
        try {
            db.getReference("usernames").child(cleanUsername)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        onResult(snapshot.getValue(String::class.java))
                    }
                    override fun onCancelled(error: DatabaseError) {
                        onResult(null)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            onResult(null)
        }
    }

    /**
     * Signs out the current user completely, clears SharedPreferences caches, and resets StateFlows.
     */
    fun signOut() {
        // Sign-out errors are only printed, so the local state below is reset regardless.
        try {
            auth.signOut()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Detaching the archive listener comes before the profile is cleared, because removal
        // needs the stored user id.
        detachTripArchiveListener()
        _pastTrips.value = emptyList()
        // clear removes every key in cqnvoy_prefs: the cached profile, the saved convoy id, the
        // trip archive JSON and synced_trip_ids.
        prefs?.edit()?.clear()?.apply()
        // Stops following the convoy without recording a trip, unlike cleanUpEndedConvoyLocally.
        detachConvoyListener()
        _currentUser.value = null
        _activeConvoy.value = null
    }

    /**
     * Returns CQNV-XXXX-XXXX, with eight characters drawn by SecureRandom from a 32-symbol
     * alphabet. That gives 32^8 = 2^40, about 1.1 × 10^12 codes.
     */
    fun generateConvoyCode(): String {
        val chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        val random = SecureRandom()
        val part1 = (1..4).map { chars[random.nextInt(chars.length)] }.joinToString("")
        val part2 = (1..4).map { chars[random.nextInt(chars.length)] }.joinToString("")
        return "CQNV-$part1-$part2"
    }

    /**
     * Creates a convoy with the caller as leader and publishes it locally. It registers the code
     * under three spellings, points the leader's user record at the convoy and starts listening.
     * The returned value is the local object, built before any write completes.
     */
    fun createConvoy(
        name: String,
        maxParticipants: Int,
        destinationName: String?,
        destLat: Double?,
        destLng: Double?,
        travelMode: String = "car"
    ): Convoy {
        // Without a profile, a throwaway leader id of user_ plus six UUID characters is used, so a
        // convoy can be created while signed out.
        val user = _currentUser.value ?: UserProfile(
            id = UUID.randomUUID().toString().take(6).let { "user_$it" },
            username = "Driver"
        )

        // cnv_ plus the first eight characters of a random UUID.
        val convoyId = "cnv_" + UUID.randomUUID().toString().take(8)
        val code = generateConvoyCode()

        // A destination needs a non-blank name and both coordinates; otherwise the convoy starts
        // without one.
        val dest = if (!destinationName.isNullOrBlank() && destLat != null && destLng != null) {
            Destination(name = destinationName, latitude = destLat, longitude = destLng)
        } else null

        // The leader starts at the last known position with zero heading and speed, or with no
        // location if none has been reported.
        val leader = ConvoyMember(
            userId = user.id,
            displayName = if (user.firstName.isNotBlank()) "${user.firstName} ${user.lastName}".trim() else user.username,
            username = user.username,
            avatarUrl = user.avatarUrl,
            isLeader = true,
            role = ConvoyRole.LEADER,
            location = lastKnownLocation?.let { ConvoyLocation(it.first, it.second, 0f, 0f, System.currentTimeMillis()) },
            joinedAt = System.currentTimeMillis(),
            role_practical = user.role,
            is_creator = user.isEffectiveCreator,
            is_verified = user.isEffectiveCreator || user.isVerified,
            is_moderator = user.isModerator,
            premium_tier = user.premiumTier
        )

        // isVerified holds for tier 3 or above, for a verified user or for an effective creator.
        val newConvoy = Convoy(
            id = convoyId,
            code = code,
            name = name,
            leaderId = user.id,
            travelMode = travelMode,
            maxParticipants = maxParticipants,
            destination = dest,
            isVerified = user.premiumTier >= 3 || user.isVerified || user.isEffectiveCreator,
            isOfficial = user.isEffectiveCreator,
            createdAt = System.currentTimeMillis(),
            members = mapOf(user.id to leader)
        )

        // The convoy is published and the chat emptied before the writes, so the UI switches to
        // the new convoy at once.
        _activeConvoy.value = newConvoy
        _chatMessages.value = emptyList()

        // Saved so restoreSessionIfAny can pick the convoy up again after a restart.
        prefs?.edit()?.putString("active_convoy_id", convoyId)?.apply()

        try {
            db.getReference("convoys").child(convoyId).setValue(newConvoy)
            // A code CQNV-AB12-CD34 is registered as CQNV-AB12-CD34, CQNVAB12CD34 and AB12CD34,
            // the three keys joinConvoy tries in turn.
            db.getReference("convoy_codes").child(code).setValue(convoyId)
            val dashlessCode = code.replace("-", "").uppercase()
            db.getReference("convoy_codes").child(dashlessCode).setValue(convoyId)
            val trimmedCode = dashlessCode.removePrefix("CQNV")
            // For a generated code this is never blank, since eight characters follow the prefix.
            if (trimmedCode.isNotBlank()) {
                db.getReference("convoy_codes").child(trimmedCode).setValue(convoyId)
            }
            // leaveOrEndConvoy removes these two fields again, for every member when the leader
            // ends the convoy.
            db.getReference("users").child(user.id).child("activeConvoyId").setValue(convoyId)
            db.getReference("users").child(user.id).child("activeConvoyName").setValue(name)
            
            // From here on, the listener replaces the local convoy with the stored one on each
            // snapshot.
            attachConvoyListener(convoyId)
            
            // If destination is set, calculate the road route in the background
            if (dest != null) {
                // The route is computed off the main thread, and any result goes through
                // DirectionsManager rather than this method. A fixed fallback start point is used
                // only when no location has been seen at all.
                CoroutineScope(Dispatchers.IO).launch {
                    com.taldenix.cqnvoy.data.maps.DirectionsManager.calculateAndSyncRoute(
                        startLat = leader.location?.latitude ?: lastKnownLocation?.first ?: 41.0082,
                        startLng = leader.location?.longitude ?: lastKnownLocation?.second ?: 28.9784,
                        destLat = dest.latitude,
                        destLng = dest.longitude,
                        destName = dest.name,
                        convoyId = convoyId
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return newConvoy
    }

    /**
     * Maps a convoy snapshot field by field, with defaults for anything absent, so partly written
     * records still load. If that throws, it falls back to the database's automatic mapping of the
     * whole snapshot, which may itself return null.
     */
    fun parseConvoy(snapshot: DataSnapshot): Convoy? {
        if (!snapshot.exists()) return null
        return try {
            // id falls back to the snapshot key, then to an empty string.
            val id = snapshot.child("id").getValue(String::class.java) ?: snapshot.key ?: ""
            val code = snapshot.child("code").getValue(String::class.java) ?: ""
            val name = snapshot.child("name").getValue(String::class.java) ?: ""
            val leaderId = snapshot.child("leaderId").getValue(String::class.java) ?: ""
            val travelModeVal = snapshot.child("travelMode").getValue(String::class.java) ?: "car"
            // A missing limit means 10 participants.
            val maxParticipants = snapshot.child("maxParticipants").getValue(Int::class.java) ?: 10
            val isEnded = snapshot.child("isEnded").getValue(Boolean::class.java) ?: false
            val createdAt = snapshot.child("createdAt").getValue(Long::class.java) ?: 0L

            var destination: Destination? = null
            val destSnap = snapshot.child("destination")
            if (destSnap.exists()) {
                destination = destSnap.getValue(Destination::class.java)
            }

            // Members are keyed by their snapshot key; entries that fail to map to ConvoyMember
            // are skipped.
            val membersMap = mutableMapOf<String, ConvoyMember>()
            val membersSnap = snapshot.child("members")
            membersSnap.children.forEach { mSnap ->
                val m = mSnap.getValue(ConvoyMember::class.java)
                if (m != null) {
                    val key = if (mSnap.key != null) mSnap.key!! else m.userId
                    
                    // Resolve role explicitly
                    val roleStr = mSnap.child("role").getValue(String::class.java)
                    // valueOf needs the exact enum name. A role stored in lower case throws and
                    // falls back to LEADER or DRIVER by the isLeader flag, just as a missing role
                    // does.
                    val parsedRole = try {
                        if (roleStr != null) ConvoyRole.valueOf(roleStr)
                        else if (m.isLeader) ConvoyRole.LEADER
                        else ConvoyRole.DRIVER
                    } catch (e: Exception) {
                        if (m.isLeader) ConvoyRole.LEADER else ConvoyRole.DRIVER
                    }
                    
                    // Robust boolean status values check (supports native boolean, string, or numbers)
                    val isCreatorValue = mSnap.child("is_creator").value ?: mSnap.child("isCreator").value
                    // true, TRUE, creator, 1 and 1.0 count as creator; 2, other strings and null
                    // count as false. A stored false under is_creator stops the search, because
                    // only null falls through to isCreator.
                    val isCreatorBoolean = when (isCreatorValue) {
                        is Boolean -> isCreatorValue
                        is String -> isCreatorValue.equals("true", ignoreCase = true) || isCreatorValue.equals("creator", ignoreCase = true)
                        is Number -> isCreatorValue.toInt() == 1
                        else -> false
                    }
                    // True if either the raw value or the member object's own effective-creator
                    // check says so.
                    val isCreatorEffective = isCreatorBoolean || m.isEffectiveCreator
                    
                    // Read from snake_case first, then camelCase, then set to true for a creator.
                    // A stored false is kept even for a creator.
                    val isVerifiedBoolean = mSnap.child("is_verified").getValue(Boolean::class.java) 
                                          ?: mSnap.child("isVerified").getValue(Boolean::class.java) 
                                          ?: isCreatorEffective
                    
                    val isModeratorBoolean = mSnap.child("is_moderator").getValue(Boolean::class.java) 
                                           ?: mSnap.child("isModerator").getValue(Boolean::class.java) 
                                           ?: m.is_moderator
                                           
                    // The tier uses the same key order, with the member object's own tier as the
                    // last fallback.
                    val premiumTierVal = mSnap.child("premium_tier").getValue(Int::class.java) 
                                       ?: mSnap.child("premiumTier").getValue(Int::class.java) 
                                       ?: m.premium_tier

                    // A blank userId in the stored member is filled from the snapshot key.
                    val parsedMember = m.copy(
                        userId = if (m.userId.isBlank()) key else m.userId,
                        role = parsedRole,
                        is_creator = isCreatorEffective,
                        is_verified = isVerifiedBoolean,
                        is_moderator = isModeratorBoolean,
                        premium_tier = premiumTierVal
                    )
                    membersMap[key] = parsedMember
                }
            }

            val waypointsMap = mutableMapOf<String, Waypoint>()
            val wpSnap = snapshot.child("waypoints")
            wpSnap.children.forEach { w ->
                val wp = w.getValue(Waypoint::class.java)
                if (wp != null) {
                    val wKey = if (w.key != null) w.key!! else wp.id
                    // Likewise, a blank waypoint id takes the snapshot key, which addWaypoint sets
                    // to the same value.
                    waypointsMap[wKey] = if (wp.id.isBlank()) wp.copy(id = wKey) else wp
                }
            }

            val activeRoute = snapshot.child("activeRoute").getValue(ActiveRoute::class.java)

            // Keys are the millisecond strings updateMyLocation writes. The map keeps the order in
            // which the snapshot lists its children.
            val trailMap = mutableMapOf<String, TrailPoint>()
            val trailSnap = snapshot.child("leaderTrail")
            trailSnap.children.forEach { tp ->
                val t = tp.getValue(TrailPoint::class.java)
                if (t != null) {
                    val tKey = if (tp.key != null) tp.key!! else UUID.randomUUID().toString()
                    trailMap[tKey] = t
                }
            }

            // Map verification and official status
            val isVerified = snapshot.child("isVerified").getValue(Boolean::class.java)
                ?: snapshot.child("verified").getValue(Boolean::class.java)
                ?: false

            // A convoy counts as official when any leader member is an effective creator, even if
            // the stored flag is false.
            val isCreatorPresent = membersMap.values.any { it.isLeader && it.isEffectiveCreator }
            
            val isOfficial = snapshot.child("isOfficial").getValue(Boolean::class.java)
                ?: snapshot.child("official").getValue(Boolean::class.java)
                ?: false

            val effectiveOfficial = isOfficial || isCreatorPresent

            Convoy(
                id = id,
                code = code,
                name = name,
                leaderId = leaderId,
                travelMode = travelModeVal,
                maxParticipants = maxParticipants,
                destination = destination,
                isEnded = isEnded,
                isVerified = isVerified,
                isOfficial = effectiveOfficial,
                createdAt = createdAt,
                members = membersMap,
                waypoints = waypointsMap,
                activeRoute = activeRoute,
                leaderTrail = trailMap
            )
        } catch (e: Exception) {
            e.printStackTrace()
            snapshot.getValue(Convoy::class.java)
        }
    }

    /**
     * Normalises the typed code, then tries the convoy_codes keys one at a time. Each step runs
     * only when the previous one finds nothing, and the last step queries convoys by their code
     * field.
     */
    fun joinConvoy(code: String, onResult: (Boolean) -> Unit) {
        val rawUppercase = code.uppercase()
        val dashlessRaw = rawUppercase.replace("-", "").replace(" ", "").trim()
        
        // Prefixed input such as cqnv-ab12-cd34 becomes CQNVAB12CD34 and is rebuilt as
        // CQNV-AB12-CD34. Characters after the twelfth are dropped by take.
        val normalizedCode = if (dashlessRaw.startsWith("CQNV") && dashlessRaw.length >= 12) {
            val inner = dashlessRaw.removePrefix("CQNV")
            val p1 = inner.take(4)
            val p2 = inner.drop(4).take(4)
            "CQNV-$p1-$p2"
        } else if (dashlessRaw.length == 8) {
            // An unprefixed eight-character code such as ab12 cd34 becomes AB12CD34 and then
            // CQNV-AB12-CD34.
            val p1 = dashlessRaw.take(4)
            val p2 = dashlessRaw.drop(4).take(4)
            "CQNV-$p1-$p2"
        } else {
            // Any other length is looked up as typed, only uppercased and trimmed.
            code.uppercase().trim()
        }

        // The placeholder user is passed along, but sendJoinRequest reads the published profile
        // itself and reports false without one.
        val user = _currentUser.value ?: UserProfile(
            id = UUID.randomUUID().toString().take(6).let { "user_$it" },
            username = "Driver"
        )

        // For CQNV-AB12-CD34 the keys tried are CQNV-AB12-CD34, CQNVAB12CD34 and AB12CD34, and
        // then the field query.
        tryJoinWithCode(user, onResult, normalizedCode) {
            tryJoinWithCode(user, onResult, dashlessRaw) {
                val trimmed = dashlessRaw.removePrefix("CQNV")
                // Skipped when the input had no CQNV prefix, because removePrefix would return the
                // key that was just tried.
                if (trimmed.isNotBlank() && trimmed != dashlessRaw) {
                    tryJoinWithCode(user, onResult, trimmed) {
                        queryConvoyByCode(normalizedCode, user, onResult)
                    }
                } else {
                    queryConvoyByCode(normalizedCode, user, onResult)
                }
            }
        }
    }

    /**
     * Reads one convoy_codes entry. A stored id moves on to applyJoinToConvoy; a missing entry or
     * a cancelled read calls onFail for the next attempt.
     */
    private fun tryJoinWithCode(user: UserProfile, onResult: (Boolean) -> Unit, code: String, onFail: () -> Unit) {
        db.getReference("convoy_codes").child(code)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val convoyId = snapshot.getValue(String::class.java)
                    if (convoyId != null) {
                        applyJoinToConvoy(convoyId, user, onResult)
                    } else {
                        onFail()
                    }
                }
                override fun onCancelled(error: DatabaseError) {
                    onFail()
                }
            })
    }

    /**
     * The last resort when no code alias exists. Matching is left to ConvoyCodeQueryListener,
     * which receives the code and the callbacks.
     */
    private fun queryConvoyByCode(fullCode: String, user: UserProfile, onResult: (Boolean) -> Unit) {
        try {
            db.getReference("convoys").orderByChild("code").equalTo(fullCode)
                .addListenerForSingleValueEvent(ConvoyCodeQueryListener(user, onResult, fullCode))
        } catch (e: Exception) {
            onResult(false)
        }
    }

    /**
     * Checks that the convoy exists, parses, has not ended and has room, then files a join request
     * instead of adding the member. The leader's approval through respondToJoinRequest does the
     * adding.
     */
    internal fun applyJoinToConvoy(convoyId: String, user: UserProfile, onResult: (Boolean) -> Unit) {
        db.getReference("convoys").child(convoyId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val c = parseConvoy(snapshot)
                        if (c == null || c.isEnded) {
                            onResult(false)
                            return
                        }
                        val memberCount = c.members.size
                        // Capacity counts current members only. With a limit of 10 and 10 members
                        // the join is refused; pending requests do not count.
                        if (memberCount >= c.maxParticipants) {
                            onResult(false)
                            return
                        }

                        // Trigger request instead of joining directly
                        sendJoinRequest(convoyId, onResult)
                    } else {
                        onResult(false)
                    }
                }
                override fun onCancelled(error: DatabaseError) {
                    onResult(false)
                }
            })
    }

    /**
     * Writes a PENDING request keyed by the user's id, so sending again overwrites the earlier
     * request instead of adding a second one. On success the caller hears true first, and then the
     * status is followed.
     */
    fun sendJoinRequest(convoyId: String, onResult: (Boolean) -> Unit) {
        val user = _currentUser.value ?: run {
            onResult(false)
            return
        }
        // id and userId are both the user's id. respondToJoinRequest relies on this when it writes
        // the status under req.id and the member under req.userId.
        val req = JoinRequest(
            id = user.id,
            convoyId = convoyId,
            userId = user.id,
            userName = if (user.firstName.isNotBlank()) "${user.firstName} ${user.lastName}".trim() else user.username,
            userAvatar = user.avatarUrl,
            timestamp = System.currentTimeMillis(),
            status = "PENDING"
        )
        try {
            db.getReference("convoys").child(convoyId).child("join_requests").child(user.id)
                .setValue(req)
                .addOnSuccessListener { onResult(true); followMyJoinRequest(convoyId) }
                .addOnFailureListener { onResult(false) }
        } catch (e: Exception) {
            e.printStackTrace()
            onResult(false)
        }
    }

    /**
     * Removes this user's request. An active follow listener then sees the node vanish and reports
     * REMOVED.
     */
    fun cancelJoinRequest(convoyId: String) {
        val user = _currentUser.value ?: return
        try {
            db.getReference("convoys").child(convoyId).child("join_requests").child(user.id)
                .removeValue()
        } catch (_: Exception) {}
    }

    /**
     * Registers a lasting listener on this user's request and returns it, so the caller can remove
     * it. A missing node reports REMOVED and a missing status reports PENDING. Returns null
     * without a profile.
     */
    fun listenToMyJoinRequest(convoyId: String, onStatusChanged: (String) -> Unit): ValueEventListener? {
        val user = _currentUser.value ?: return null
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) {
                    onStatusChanged("REMOVED")
                } else {
                    val status = snapshot.child("status").getValue(String::class.java)
                    onStatusChanged(status ?: "PENDING")
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        db.getReference("convoys").child(convoyId).child("join_requests").child(user.id)
            .addValueEventListener(listener)
        return listener
    }

    private val _joinRequestStatus = MutableStateFlow<String?>(null)
    /** The answer to this user's last join request: PENDING, APPROVED, DECLINED or REMOVED. */
    val joinRequestStatus: StateFlow<String?> = _joinRequestStatus.asStateFlow()

    /**
     * Publishes each status change to joinRequestStatus and stops listening at the first value
     * other than PENDING. APPROVED also attaches the convoy listener for that convoy.
     */
    private fun followMyJoinRequest(convoyId: String) {
        // Declared before the call so the callback can refer to the listener that
        // listenToMyJoinRequest returns.
        var statusListener: ValueEventListener? = null
        statusListener = listenToMyJoinRequest(convoyId) { status ->
            _joinRequestStatus.value = status
            if (status != "PENDING") {
                statusListener?.let { db.getReference("convoys").child(convoyId).child("join_requests").child(_currentUser.value?.id ?: "").removeEventListener(it) }
                if (status == "APPROVED") attachConvoyListener(convoyId)
            }
        }
    }

    /**
     * Sets the request's status and, on approval, adds the requester as a non-leader member. The
     * two writes are separate and not awaited, and onComplete runs straight after they are issued.
     */
    fun respondToJoinRequest(convoyId: String, req: JoinRequest, approve: Boolean, onComplete: () -> Unit) {
        val status = if (approve) "APPROVED" else "DECLINED"
        // The request node stays with its new status, which the requester's follow listener reads,
        // while the leader's pending list filters it out.
        db.getReference("convoys").child(convoyId).child("join_requests").child(req.id).child("status")
            .setValue(status)
            
        if (approve) {
            val newMember = ConvoyMember(
                userId = req.userId,
                displayName = req.userName,
                username = req.userName,
                avatarUrl = req.userAvatar,
                isLeader = false,
                location = null,
                joinedAt = System.currentTimeMillis()
            )
            db.getReference("convoys").child(convoyId).child("members").child(req.userId).setValue(newMember)
        }
        onComplete()
    }

    /**
     * Follows one convoy with three listeners: on the convoy node, its messages and its join
     * requests. Any previous convoy's listeners are removed first.
     */
    private fun attachConvoyListener(convoyId: String) {
        detachConvoyListener()
        activeConvoyId = convoyId

        activeConvoyListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val convoy = parseConvoy(snapshot)
                    if (convoy != null) {
                        // An ended convoy goes through cleanUpEndedConvoyLocally, which records
                        // this device's trip before clearing state.
                        if (convoy.isEnded) {
                            detachConvoyListener()
                            cleanUpEndedConvoyLocally()
                        } else {
                            _activeConvoy.value = convoy

                            val userObj = _currentUser.value
                            // The user counts as a member through a members key or by being the
                            // leader.
                            if (userObj != null && (convoy.members.containsKey(userObj.id) || convoy.leaderId == userObj.id)) {
                                // Written only when the value differs, which avoids a prefs write
                                // on every snapshot.
                                if (prefs?.getString("active_convoy_id", null) != convoy.id) {
                                    prefs?.edit()?.putString("active_convoy_id", convoy.id)?.apply()
                                }
                            } else {
                                // A user removed from the convoy is dropped without a trip being
                                // saved.
                                detachConvoyListener()
                                prefs?.edit()?.remove("active_convoy_id")?.apply()
                                _activeConvoy.value = null
                                _chatMessages.value = emptyList()
                                // Removed from the convoy: this trip's trail must not run into the next
                                sessionTrailPoints.clear()
                                sessionTopSpeed = 0f
                            }
                        }
                    } else {
                        // A snapshot that exists but cannot be parsed is treated like a removal,
                        // again without saving a trip.
                        detachConvoyListener()
                        prefs?.edit()?.remove("active_convoy_id")?.apply()
                        _activeConvoy.value = null
                        _chatMessages.value = emptyList()
                    }
                } else {
                    // A deleted convoy node, as after the leader's delayed removal, is cleaned up
                    // like an ended one, so the trip is still recorded.
                    detachConvoyListener()
                    cleanUpEndedConvoyLocally()
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        // The listener field is non-null here, having just been assigned.
        db.getReference("convoys").child(convoyId).addValueEventListener(activeConvoyListener!!)

        // Rebuilds the full message list on every change. With the read marker at 1000, messages
        // from others at 900 and 1100 plus one of the user's own at 1200 give an unread count of
        // 1.
        activeMessagesListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<ChatMessage>()
                for (child in snapshot.children) {
                    val msg = child.getValue(ChatMessage::class.java)
                    if (msg != null) {
                        list.add(msg)
                    }
                }
                val sorted = list.sortedBy { it.timestamp }

                // Notify about new incoming messages and count unread ones
                val userObj = _currentUser.value
                // Without a profile, the notification and count steps are skipped and only the
                // list is updated.
                if (userObj != null) {
                    // Comparing against the previous list's ids keeps a message from raising a
                    // second notification when later snapshots repeat it.
                    val prevIds = _chatMessages.value.map { it.id }.toHashSet()
                    sorted.filter { it.id !in prevIds && it.senderId != userObj.id && it.timestamp > lastReadChatTimestamp }
                        .forEach { msg -> onIncomingChatMessageNotification?.invoke(msg) }
                    // Counted over the whole list, not just new messages, so the figure can also
                    // fall when messages are removed.
                    _unreadChatCount.value = sorted.count {
                        it.senderId != userObj.id && it.timestamp > lastReadChatTimestamp
                    }
                }
                _chatMessages.value = sorted
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        db.getReference("convoys").child(convoyId).child("messages").addValueEventListener(activeMessagesListener!!)

        // Only PENDING requests are kept, so answered ones drop out of the leader's list as soon
        // as their status changes.
        val jrListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<JoinRequest>()
                for (child in snapshot.children) {
                    val req = child.getValue(JoinRequest::class.java)
                    if (req != null && req.status == "PENDING") {
                        list.add(req)
                    }
                }
                _pendingJoinRequests.value = list
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        activeJoinRequestsListener = jrListener
        db.getReference("convoys").child(convoyId).child("join_requests").addValueEventListener(jrListener)
    }

    /**
     * Removes each listener from the path it was registered under, using the stored id, then
     * clears all fields. With no id the listeners are dropped without being removed.
     */
    private fun detachConvoyListener() {
        val id = activeConvoyId
        val convoyListener = activeConvoyListener
        val msgsListener = activeMessagesListener
        val reqsListener = activeJoinRequestsListener

        if (id != null) {
            convoyListener?.let {
                try { db.getReference("convoys").child(id).removeEventListener(it) } catch (_: Exception) {}
            }
            msgsListener?.let {
                try { db.getReference("convoys").child(id).child("messages").removeEventListener(it) } catch (_: Exception) {}
            }
            reqsListener?.let {
                try { db.getReference("convoys").child(id).child("join_requests").removeEventListener(it) } catch (_: Exception) {}
            }
        }
        
        activeConvoyListener = null
        activeMessagesListener = null
        activeJoinRequestsListener = null
        activeConvoyId = null
        // Emptied here so requests from the previous convoy disappear with it.
        _pendingJoinRequests.value = emptyList()
    }

    /**
     * Records the position. When the user is a member of the active convoy, it updates their
     * member entry with the new location, the distance to the destination and the arrival flag. It
     * also extends the session trail used for the trip record.
     */
    fun updateMyLocation(latitude: Double, longitude: Double, bearing: Float, speedKmh: Float) {
        lastKnownLocation = latitude to longitude
        val convoy = _activeConvoy.value ?: return
        val user = _currentUser.value ?: return
        // Returning here leaves the session trail untouched, so reports made before the member
        // entry exists are not recorded.
        val member = convoy.members[user.id] ?: return

        val newLocation = ConvoyLocation(
            latitude = latitude,
            longitude = longitude,
            heading = bearing,
            speedKmh = speedKmh,
            timestamp = System.currentTimeMillis()
        )

        // Starts from the stored flag, so once a member has arrived, moving away does not clear
        // it.
        var isArrived = member.isArrived
        var distance = 0.0

        // Without a destination the distance stays 0 and the arrival flag never changes.
        convoy.destination?.let { dest ->
            distance = calculateDistanceMeters(
                latitude, longitude,
                dest.latitude, dest.longitude
            )
            // With a 50 m radius, a member 49.9 m away counts as arrived and one 50.1 m away does
            // not.
            if (distance <= dest.radiusMeters) {
                isArrived = true
            }
        }

        val updatedMember = member.copy(
            location = newLocation,
            distanceMeters = distance,
            isArrived = isArrived
        )

        val newMembers = convoy.members.toMutableMap().apply {
            this[user.id] = updatedMember
        }

        // With three members of whom two have arrived, this is false.
        val allArrived = newMembers.values.all { it.isArrived }

        // The convoy counts as ended locally once every member has reached the destination
        val updatedConvoy = convoy.copy(
            members = newMembers,
            isEnded = if (allArrived && convoy.destination != null) true else convoy.isEnded
        )
        // This local isEnded is not written to the database here; the next convoy snapshot
        // replaces the value with the stored one.
        _activeConvoy.value = updatedConvoy

        try {
            // Only the user's own member entry is written, so other members' stored entries are
            // not overwritten by this copy.
            db.getReference("convoys").child(convoy.id).child("members").child(user.id).setValue(updatedMember)

            // Trail Recording Logic!
            if (member.isLeader || convoy.leaderId == user.id) {
                // The leader's points are also stored under leaderTrail, keyed by the current
                // millisecond string, and parseConvoy reads them back into leaderTrail.
                val trailPt = TrailPoint(latitude, longitude, System.currentTimeMillis(), speedKmh)
                db.getReference("convoys").child(convoy.id).child("leaderTrail").child(System.currentTimeMillis().toString()).setValue(trailPt)
                sessionTrailPoints.add(trailPt)
                if (speedKmh > sessionTopSpeed) sessionTopSpeed = speedKmh
            } else {
                // Non-leaders keep their trail on this device only.
                val trailPt = TrailPoint(latitude, longitude, System.currentTimeMillis(), speedKmh)
                sessionTrailPoints.add(trailPt)
                if (speedKmh > sessionTopSpeed) sessionTopSpeed = speedKmh
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- Waypoints ---
    fun addWaypoint(title: String, type: String, latitude: Double, longitude: Double) {
        // Writes a waypoint under an eight-character id. It reaches the local convoy only through
        // the next convoy snapshot, and the author shown is the name or username at this moment.
        val convoy = _activeConvoy.value ?: return
        val user = _currentUser.value ?: return
        val wpId = UUID.randomUUID().toString().take(8)
        
        val waypoint = Waypoint(
            id = wpId,
            title = title,
            icon_type = type,
            latitude = latitude,
            longitude = longitude,
            authorName = if (user.firstName.isNotBlank()) "${user.firstName} ${user.lastName}".trim() else user.username,
            timestamp = System.currentTimeMillis()
        )

        try {
            db.getReference("convoys").child(convoy.id).child("waypoints").child(wpId).setValue(waypoint)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun removeWaypoint(waypointId: String) {
        // Removes the waypoint remotely only; the local convoy changes when the listener delivers
        // the new snapshot.
        val convoy = _activeConvoy.value ?: return
        try {
            db.getReference("convoys").child(convoy.id).child("waypoints").child(waypointId).removeValue()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- Convoy roles ---
    fun assignMemberRole(memberUserId: String, role: ConvoyRole) {
        // Stores the enum name, which parseConvoy reads back with valueOf.
        val convoy = _activeConvoy.value ?: return
        try {
            db.getReference("convoys").child(convoy.id).child("members").child(memberUserId).child("role")
                .setValue(role.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- Route sync ---
    fun setSynchronizedActiveRoute(route: ActiveRoute) {
        // Fills setBy with the current user when it is blank, writes the route and a matching
        // destination, and mirrors both into the local convoy.
        val convoy = _activeConvoy.value ?: return
        val user = _currentUser.value

        // A route whose setBy is already filled is kept as given, even when another user set it.
        val finalRoute = if (route.setBy.isBlank() && user != null) {
            route.copy(setBy = user.id)
        } else {
            route
        }

        try {
            // Sync global ActiveRoute
            db.getReference("convoys").child(convoy.id).child("activeRoute").setValue(finalRoute)

            // Sync Destination path
            val dest = Destination(
                name = finalRoute.destinationName,
                latitude = finalRoute.destinationLat,
                longitude = finalRoute.destinationLng,
                radiusMeters = 50.0
            )
            // The derived destination always has a 50 m radius, so arrival checks in
            // updateMyLocation use that radius from here on.
            db.getReference("convoys").child(convoy.id).child("destination").setValue(dest)

            // Also sync both to the local StateFlow
            _activeConvoy.value = convoy.copy(
                destination = dest,
                activeRoute = finalRoute
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds an ActiveRoute from raw route data and passes it on. It needs both an active convoy
     * and a profile.
     */
    fun setSynchronizedRoute(
        destName: String,
        destLat: Double,
        destLng: Double,
        routePoints: List<RoutePoint>,
        steps: List<RouteStep> = emptyList(),
        durationSeconds: Double = 0.0,
        totalDistMeters: Double = 0.0
    ) {
        _activeConvoy.value ?: return
        val user = _currentUser.value ?: return

        // A given total wins. Otherwise the segment lengths are summed: points 400 m and then 600
        // m apart give 1000 m, and fewer than two points give 0.
        val totalDist = if (totalDistMeters > 0.0) {
            totalDistMeters
        } else {
            var dist = 0.0
            if (routePoints.size > 1) {
                for (i in 0 until routePoints.size - 1) {
                    val p1 = routePoints[i]
                    val p2 = routePoints[i + 1]
                    dist += calculateDistanceMeters(p1.latitude, p1.longitude, p2.latitude, p2.longitude)
                }
            }
            dist
        }

        // setBy is always the current user here, so setSynchronizedActiveRoute keeps it.
        val activeRoute = ActiveRoute(
            destinationName = destName,
            destinationLat = destLat,
            destinationLng = destLng,
            points = routePoints,
            distanceMeters = totalDist,
            durationSeconds = durationSeconds,
            routeSteps = steps,
            setBy = user.id,
            lastUpdated = System.currentTimeMillis()
        )

        setSynchronizedActiveRoute(activeRoute)
    }

    /**
     * Clears locally first, then removes both nodes. Without a destination, updateMyLocation stops
     * computing distance and arrival.
     */
    fun clearSynchronizedRoute() {
        val convoy = _activeConvoy.value ?: return
        _activeConvoy.value = convoy.copy(
            destination = null,
            activeRoute = null
        )
        try {
            db.getReference("convoys").child(convoy.id).child("activeRoute").removeValue()
            db.getReference("convoys").child(convoy.id).child("destination").removeValue()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes under a push key, which orders messages by creation. The message also carries its own
     * UUID id, which the messages listener uses to spot new ones. Nothing is added locally.
     */
    fun sendChatMessage(text: String, base64Image: String? = null) {
        val user = _currentUser.value ?: return
        val convoy = _activeConvoy.value ?: return

        val msg = ChatMessage(
            id = UUID.randomUUID().toString(),
            senderId = user.id,
            senderName = if (user.firstName.isNotBlank()) "${user.firstName} ${user.lastName}".trim() else user.username,
            senderAvatarUrl = user.avatarUrl,
            text = text,
            base64Image = base64Image,
            timestamp = System.currentTimeMillis()
        )

        try {
            db.getReference("convoys").child(convoy.id).child("messages").push().setValue(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns the session trail into a trip when a convoy is active and at least one point exists,
     * then resets the session, forgets the saved convoy id and stops following the convoy. With no
     * convoy it only resets, so calling it twice saves at most one trip.
     */
    fun cleanUpEndedConvoyLocally() {
        val convoy = _activeConvoy.value
        if (convoy != null) {
            if (sessionTrailPoints.isNotEmpty()) {
                val endedAt = System.currentTimeMillis()
                var totalDist = 0.0
                // Distance is the sum of straight segments between consecutive points; a single
                // point gives 0 km.
                if (sessionTrailPoints.size > 1) {
                    for (i in 0 until sessionTrailPoints.size - 1) {
                        val p1 = sessionTrailPoints[i]
                        val p2 = sessionTrailPoints[i + 1]
                        totalDist += calculateDistanceMeters(p1.latitude, p1.longitude, p2.latitude, p2.longitude)
                    }
                }
                // The average is the mean of the sampled speeds, not distance over time: samples
                // of 10, 20 and 30 km/h give 20.
                val avgSpeed = if (sessionTrailPoints.isNotEmpty()) {
                    sessionTrailPoints.map { it.speedKmh }.average().toFloat()
                } else 0f

                // The trip id is the first eight characters of a random UUID. Participant figures
                // come from the convoy as last published, not from who reported points.
                val trip = TripTelemetry(
                    tripId = UUID.randomUUID().toString().take(8),
                    convoyId = convoy.id,
                    convoyName = convoy.name,
                    travelMode = convoy.travelMode,
                    startedAt = if (sessionStartTime > 0L) sessionStartTime else convoy.createdAt,
                    endedAt = endedAt,
                    totalDistanceKm = (totalDist / 1000.0).toFloat(),
                    topSpeedKmh = sessionTopSpeed,
                    avgSpeedKmh = avgSpeed,
                    participantCount = convoy.members.size,
                    trailPoints = sessionTrailPoints.toList(),
                    waypointsCount = convoy.waypoints.size,
                    destinationName = convoy.destination?.name ?: convoy.activeRoute?.destinationName ?: "",
                    destinationLat = convoy.destination?.latitude ?: convoy.activeRoute?.destinationLat ?: 0.0,
                    destinationLng = convoy.destination?.longitude ?: convoy.activeRoute?.destinationLng ?: 0.0,
                    participantNames = convoy.members.values.map { it.displayName.ifBlank { it.username } }
                )

                // Published before saving, so observers of lastCompletedTrip see the trip even if
                // persisting fails.
                _lastCompletedTrip.value = trip
                saveTripToArchive(trip)
            }
        }

        // Reset even when no trip was saved, so the next convoy starts with a fresh trail.
        sessionTrailPoints.clear()
        sessionTopSpeed = 0f
        sessionStartTime = 0L
        prefs?.edit()?.remove("active_convoy_id")?.apply()

        // Detaching here means a later snapshot cannot republish the convoy that was just cleared.
        detachConvoyListener()
        _chatMessages.value = emptyList()
        _activeConvoy.value = null
    }

    /**
     * The leader ends the convoy for everyone; anyone else leaves it. Either way, this device then
     * records its trip and clears its local state.
     */
    fun leaveOrEndConvoy() {
        val convoy = _activeConvoy.value
        val user = _currentUser.value
        // A blank profile id falls back to the Firebase uid. With neither, no remote change is
        // made, but local cleanup still runs.
        val activeUserId = user?.id?.takeIf { it.isNotBlank() } ?: auth.currentUser?.uid ?: ""

        if (convoy != null && activeUserId.isNotBlank()) {
            // The leader check compares leaderId with both the resolved id and the profile id.
            val isLeaderByField = convoy.leaderId.isNotBlank() && convoy.leaderId == activeUserId
            val isLeaderByState = convoy.leaderId.isNotBlank() && convoy.leaderId == user?.id

            if (isLeaderByField || isLeaderByState) {
                try {
                    // Every client still following the convoy sees isEnded and runs its own
                    // cleanup, saving its own trip.
                    db.getReference("convoys").child(convoy.id).child("isEnded").setValue(true)
                    
                    // Convoy kodlarını sil
                    db.getReference("convoy_codes").child(convoy.code).removeValue()
                    // Removes the same three code spellings that createConvoy registered.
                    val dashless = convoy.code.replace("-", "").uppercase()
                    db.getReference("convoy_codes").child(dashless).removeValue()
                    db.getReference("convoy_codes").child(dashless.removePrefix("CQNV")).removeValue()

                    // Tüm üyelerin activeConvoy verilerini temizle
                    convoy.members.keys.forEach { memberId ->
                        try {
                            db.getReference("users").child(memberId).child("activeConvoyId").removeValue()
                            db.getReference("users").child(memberId).child("activeConvoyName").removeValue()
                        } catch (_: Exception) {}
                    }

                    // Kısa bir gecikmeyle (1.2 saniye) veritabanından tamamen sil
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Clients that miss the isEnded snapshot still clean up, because the
                        // missing-node branch of the convoy listener also calls
                        // cleanUpEndedConvoyLocally.
                        try {
                            db.getReference("convoys").child(convoy.id).removeValue()
                        } catch (_: Exception) {}
                    }, 1200L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Normal member leaves
                try {
                    // Removing the member entry makes other clients' convoy snapshots drop this
                    // user.
                    db.getReference("convoys").child(convoy.id).child("members").child(activeUserId).removeValue()
                    db.getReference("users").child(activeUserId).child("activeConvoyId").removeValue()
                    db.getReference("users").child(activeUserId).child("activeConvoyName").removeValue()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Runs for leaders and members alike, and also when no convoy is active.
        cleanUpEndedConvoyLocally()
    }

    /**
     * Trims the inputs, strips one leading @ from the username and saves through setUserProfile.
     * onResult reports success as soon as the profile is published, before any database write
     * completes.
     */
    fun updateUserProfile(
        firstName: String,
        lastName: String,
        username: String,
        avatarUrl: String,
        phoneNumber: String = "",
        onResult: (Boolean, String?) -> Unit
    ) {
        // Without a published profile, a minimal one is built from the Firebase user; without
        // either, the callback gets false.
        val user = _currentUser.value ?: auth.currentUser?.let { firebaseUser ->
            UserProfile(
                id = firebaseUser.uid,
                email = firebaseUser.email ?: ""
            )
        } ?: run {
            onResult(false, "You must be signed in")
            return
        }

        val cleanUsername = username.trim().removePrefix("@")
        val cleanFirst = firstName.trim()
        val cleanLast = lastName.trim()
        val cleanAvatar = avatarUrl.trim()

        // A blank first name, last name, phone or avatar does not clear the stored value, because
        // setUserProfile skips blank fields in both prefs and the database.
        val updatedProfile = user.copy(
            firstName = cleanFirst,
            lastName = cleanLast,
            username = cleanUsername,
            phoneNumber = phoneNumber.trim(),
            avatarUrl = cleanAvatar
        )

        setUserProfile(updatedProfile)
        onResult(true, "Profile updated successfully")
    }

    // --- Helpers ---

    private fun calculateDistanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        // Haversine distance on a sphere with a mean radius of 6,371 km; 0.001° of latitude gives
        // about 111 m.
        val earthRadius = 6371000.0 // Meters
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the two points and stays within [0, 1] for valid
        // coordinates.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // atan2 of √a and √(1 − a) gives the central angle in radians; multiplied by the radius,
        // it gives the arc length in meters.
        val c = 2 * Math.atan2(sqrt(a), sqrt(1 - a))
        return earthRadius * c
    }
}
