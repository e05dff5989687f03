/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), which no
 * registry here serves: one in-memory tree of values for the process, with the members the app calls.
 * Reads answer from the tree; a write calls again every value listener whose value it changes (on its
 * path, above it or below it). Listeners are called on the main looper, as the real client calls them.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    /**
     * Only leaves are stored: a Map passed to setValue stays one leaf, whereas Firebase splits it
     * into child nodes.
     */
    private val leaves = TreeMap<String, Any>()
    private val listeners = mutableListOf<Pair<String, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.trim('/'))

    /** The value at [path]: a leaf, a map of its children, or null when nothing is there. */
    @Synchronized
    internal fun read(path: String): Any? = leaves[path]
        ?: leaves.subMap("$path/", "$path/\uffff").keys
            .map { it.substring(path.length + 1).substringBefore('/') }
            .distinct().associateWith { read("$path/$it") }.ifEmpty { null }

    @Synchronized
    internal fun write(path: String, value: Any?) {
        val watching = listeners.filter { (watched, _) ->
            watched == path || path.startsWith("$watched/") || watched.startsWith("$path/")
        }
        val before = watching.map { read(it.first) }
        leaves.keys.removeIf { it == path || it.startsWith("$path/") }
        if (value != null) leaves[path] = value
        watching.forEachIndexed { i, (watched, listener) ->
            val after = read(watched)
            if (after != before[i]) post(listener, after)
        }
    }

    @Synchronized
    internal fun listen(path: String, listener: ValueEventListener, keep: Boolean) {
        if (keep) listeners += path to listener
        post(listener, read(path))
    }

    private fun post(listener: ValueEventListener, value: Any?) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(value)) }
    }

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: String) {
    fun child(pathString: String) = DatabaseReference(database, "$path/${pathString.trim('/')}")

    /**
     * Returns nothing, whereas Firebase returns a Task that completes when the server accepts the
     * write.
     */
    fun setValue(value: Any?) = database.write(path, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listen(path, listener, false)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, true)
        return listener
    }
}

class DataSnapshot internal constructor(val value: Any?)

/** Never raised by the in-memory tree; it exists for ValueEventListener.onCancelled. */
class DatabaseError private constructor(private val message: String) {
    fun toException() = RuntimeException(message)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
