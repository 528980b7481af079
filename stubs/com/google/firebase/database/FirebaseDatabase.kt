// Stand-in for Firebase Realtime Database (not served, and a server): one in-process JSON tree
// shared by every instance. Writes change the tree at once; value listeners get the data at their
// path when attached and again after each change at or under it, posted to the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    fun getReference(path: String): DatabaseReference = DatabaseReference(DataTree.split(path))

    companion object {
        private val shared by lazy { FirebaseDatabase() }
        @JvmStatic fun getInstance(): FirebaseDatabase = shared
        // The url is ignored and the one shared tree is returned, whereas Firebase Database gives
        // a separate instance for each database url.
        @JvmStatic fun getInstance(url: String): FirebaseDatabase = shared
    }
}

open class Query internal constructor(val segments: List<String>) {
    internal open fun read(): Any? = DataTree.get(segments)

    fun orderByChild(key: String): OrderedQuery = OrderedQuery(segments, key)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        DataTree.addListener(this, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        DataTree.addListener(this, listener, once = true)
    }

    fun removeEventListener(listener: ValueEventListener) = DataTree.removeListener(this, listener)
}

class OrderedQuery internal constructor(segments: List<String>, private val childKey: String) : Query(segments) {
    private var wanted: Any? = null
    /**
     * Each equalTo sets the filter on this query and returns the same object, unlike Firebase,
     * whose queries are immutable and return a new query.
     */
    fun equalTo(value: String): Query = also { wanted = value }
    fun equalTo(value: Boolean): Query = also { wanted = value }
    fun equalTo(value: Double): Query = also { wanted = DataTree.normalize(value) }

    /**
     * With no equalTo call, wanted stays null, so only children lacking childKey are kept, whereas
     * Firebase's orderByChild alone returns every child, ordered by that value.
     */
    override fun read(): Any? {
        val all = DataTree.get(segments) as? Map<*, *> ?: return null
        val hits = all.filterValues { (it as? Map<*, *>)?.get(childKey) == wanted }
        return hits.ifEmpty { null }
    }
}

class DatabaseReference internal constructor(segments: List<String>) : Query(segments) {
    val key: String? get() = segments.lastOrNull()

    fun child(path: String) = DatabaseReference(segments + DataTree.split(path))

    fun push(): DatabaseReference = child(DataTree.pushKey())

    /**
     * The returned task is already complete, whereas Firebase completes it only once the server
     * has accepted the write.
     */
    fun setValue(value: Any?): Task<Void> {
        DataTree.set(segments, DataTree.toTree(value))
        return Tasks.forResult<Void>(null)
    }

    fun updateChildren(values: Map<String, Any?>): Task<Void> {
        DataTree.update(values.map { (path, v) -> segments + DataTree.split(path) to DataTree.toTree(v) })
        return Tasks.forResult<Void>(null)
    }

    fun removeValue(): Task<Void> = setValue(null)
}

internal object DataTree {
    private val lock = Any()
    private var root: Map<String, Any?> = emptyMap()
    private val listeners = mutableListOf<Registration>()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var lastPushTime = 0L
    private var pushCounter = 0

    private class Registration(val query: Query, val listener: ValueEventListener, val once: Boolean) {
        var delivered: Any? = Unit
    }

    fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

    /**
     * Keys here are a hyphen, the time in 13 decimal digits and a 4-digit counter, unlike
     * Firebase's 20-character push ids with a random tail.
     */
    fun pushKey(): String = synchronized(lock) {
        val now = System.currentTimeMillis()
        pushCounter = if (now == lastPushTime) pushCounter + 1 else 0
        lastPushTime = now
        "-%013d%04d".format(now, pushCounter)
    }

    fun get(segments: List<String>): Any? = synchronized(lock) {
        var node: Any? = root
        for (s in segments) node = (node as? Map<*, *>)?.get(s)
        node
    }

    fun set(segments: List<String>, value: Any?) = update(listOf(segments to value))

    fun update(writes: List<Pair<List<String>, Any?>>) {
        synchronized(lock) {
            for ((segments, value) in writes) root = (put(root, segments, value) as? Map<String, Any?>) ?: emptyMap()
        }
        val changed = writes.map { it.first }
        val affected = synchronized(lock) {
            listeners.filter { r -> changed.any { related(it, r.query.segments) } }
        }
        affected.forEach { deliver(it) }
    }

    private fun related(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.subList(0, n) == b.subList(0, n)
    }

    private fun put(node: Any?, segments: List<String>, value: Any?): Any? {
        if (segments.isEmpty()) return value
        val map = (node as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        val child = put(map[segments[0]], segments.drop(1), value)
        if (child == null) map.remove(segments[0]) else map[segments[0]] = child
        return map.ifEmpty { null }
    }

    fun addListener(query: Query, listener: ValueEventListener, once: Boolean) {
        val registration = Registration(query, listener, once)
        synchronized(lock) { listeners.add(registration) }
        deliver(registration)
    }

    /** Removes [listener] where it listens at [query]'s location; elsewhere it keeps listening. */
    fun removeListener(query: Query, listener: ValueEventListener) = synchronized(lock) {
        listeners.removeAll { it.listener === listener && it.query.segments == query.segments }
    }

    /**
     * onCancelled is never called on any registration here, whereas Firebase calls it when a read
     * is denied or cancelled.
     */
    private fun deliver(registration: Registration) {
        main.post {
            val stillListening = synchronized(lock) { listeners.contains(registration) }
            if (!stillListening) return@post
            val data = registration.query.read()
            if (registration.once) {
                synchronized(lock) { listeners.remove(registration) }
            } else if (data == registration.delivered) {
                return@post
            }
            registration.delivered = data
            registration.listener.onDataChange(DataSnapshot(registration.query.segments.lastOrNull(), data))
        }
    }

    /** Numbers as the database keeps them: whole numbers as Long, others as Double. */
    fun normalize(n: Number): Any = when (n) {
        is Double, is Float -> n.toDouble().let { if (it % 1.0 == 0.0 && !it.isInfinite()) it.toLong() else it }
        else -> n.toLong()
    }

    /** A value as the JSON tree stores it: maps, strings, booleans and numbers; lists by index. */
    fun toTree(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Number -> normalize(value)
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> toTree(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
        is Iterable<*> -> value.mapIndexedNotNull { i, v -> toTree(v)?.let { i.toString() to it } }.toMap().ifEmpty { null }
        is Array<*> -> toTree(value.toList())
        else -> fields(value.javaClass).mapNotNull { f -> toTree(f.get(value))?.let { f.name to it } }.toMap()
    }

    /** The instance fields a model class stores: its Kotlin properties with backing fields. */
    fun fields(type: Class<*>): List<java.lang.reflect.Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isAnnotationPresent(Exclude::class.java) }
            .onEach { it.isAccessible = true }
            .toList()

    /** Reads a tree value back as [type]: numbers, strings, enums, lists, maps and model classes. */
    fun fromTree(value: Any?, type: java.lang.reflect.Type): Any? {
        if (value == null) return null
        val raw = (type as? java.lang.reflect.ParameterizedType)?.rawType as? Class<*>
            ?: (type as? java.lang.reflect.WildcardType)?.upperBounds?.first()?.let { return fromTree(value, it) }
            ?: type as? Class<*> ?: return value
        val args = (type as? java.lang.reflect.ParameterizedType)?.actualTypeArguments
        return when {
            raw == String::class.java -> value as? String ?: value.toString()
            raw == java.lang.Boolean.TYPE || raw == java.lang.Boolean::class.java -> value as? Boolean
            raw == Integer.TYPE || raw == Integer::class.java -> (value as? Number)?.toInt()
            raw == java.lang.Long.TYPE || raw == java.lang.Long::class.java -> (value as? Number)?.toLong()
            raw == java.lang.Double.TYPE || raw == java.lang.Double::class.java -> (value as? Number)?.toDouble()
            raw == java.lang.Float.TYPE || raw == java.lang.Float::class.java -> (value as? Number)?.toFloat()
            raw == Any::class.java -> plain(value)
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value }
            List::class.java.isAssignableFrom(raw) || Collection::class.java.isAssignableFrom(raw) ->
                entriesInOrder(value).map { fromTree(it.second, args?.get(0) ?: Any::class.java) }
            Map::class.java.isAssignableFrom(raw) ->
                entriesInOrder(value).associate { it.first to fromTree(it.second, args?.get(1) ?: Any::class.java) }
            value !is Map<*, *> -> throw IllegalArgumentException("Can't convert $value to ${raw.name}")
            else -> {
                val instance = raw.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                for (f in fields(raw)) {
                    val v = fromTree(value[f.name], f.genericType) ?: continue
                    f.set(instance, v)
                }
                instance
            }
        }
    }

    /** Children ordered as the database orders keys: whole numbers first, then text. */
    fun entriesInOrder(value: Any?): List<Pair<String, Any?>> {
        val map = value as? Map<*, *> ?: return emptyList()
        return map.entries.map { it.key.toString() to it.value }
            .sortedWith(compareBy<Pair<String, Any?>>({ it.first.toLongOrNull() == null }, { it.first.toLongOrNull() ?: 0L }, { it.first }))
    }

    /** A tree value as plain Java values; maps keyed 0..n-1 read back as lists. */
    fun plain(value: Any?): Any? {
        val map = value as? Map<*, *> ?: return value
        val isList = map.keys.all { (it as String).toIntOrNull() != null } &&
            map.keys.map { (it as String).toInt() }.sorted() == (0 until map.size).toList()
        return if (isList) entriesInOrder(map).map { plain(it.second) }
        else HashMap(map.entries.associate { it.key.toString() to plain(it.value) })
    }
}
