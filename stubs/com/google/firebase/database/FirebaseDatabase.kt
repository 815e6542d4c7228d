// Stand-in for the Firebase Realtime Database SDK and its server: one in-process tree of values.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor() {
    private val root = mutableMapOf<String, Any?>()
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastPushTime = 0L

    fun getReference(path: String) = DatabaseReference(this, splitPath(path))

    internal fun snapshot(path: List<String>) = DataSnapshot(path.lastOrNull(), toTree(valueAt(root, path)))

    /**
     * Keys are "-" plus the milliseconds in base 36, raised by one on a clash; real push keys also
     * include random characters.
     */
    internal fun pushKey(): String {
        lastPushTime = maxOf(System.currentTimeMillis(), lastPushTime + 1)
        return "-" + lastPushTime.toString(36).padStart(12, '0')
    }

    // Writes each child of update under path, then tells the listeners whose data that touches
    internal fun write(path: List<String>, update: Map<String, Any?>): Task<Void> {
        update.forEach { (child, value) -> put(path + splitPath(child), toTree(value)) }
        listeners.filter { (at, _) -> at.take(path.size) == path.take(at.size) }
            .forEach { (at, listener) -> deliver(at, listener) }
        return Tasks.forResult(null)
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        deliver(path, listener)
    }

    internal fun unlisten(listener: ValueEventListener) {
        listeners.removeAll { it.second === listener }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        mainHandler.post { listener.onDataChange(snapshot(path)) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            node = node[key] as? MutableMap<String, Any?> ?: mutableMapOf<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    companion object {
        private var instance: FirebaseDatabase? = null

        // The system property firebase.database.file names a JSON file with the first contents
        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance ?: FirebaseDatabase().also { database ->
            instance = database
            // Seeding from a JSON file named by this property belongs to this stub, not to the
            // real getInstance.
            System.getProperty("firebase.database.file")?.let {
                database.write(emptyList(), toTree(JSONObject(File(it).readText())) as Map<String, Any?>)
            }
        }
    }
}

internal fun splitPath(path: String) = path.split("/").filter { it.isNotEmpty() }

internal fun valueAt(node: Any?, path: List<String>): Any? =
    path.fold(node) { parent, key -> (parent as? Map<*, *>)?.get(key) }

// Values as the database keeps them: maps of children, and objects by their getters
internal fun toTree(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Number -> value
    is Map<*, *> -> value.entries.associateTo(mutableMapOf<String, Any?>()) { it.key.toString() to toTree(it.value) }
    is JSONObject -> value.keys().asSequence().associateWithTo(mutableMapOf<String, Any?>()) { toTree(value.get(it)) }
    else -> value.javaClass.methods
        .filter { it.name.startsWith("get") && it.parameterCount == 0 && it.name != "getClass" }
        .associateTo(mutableMapOf<String, Any?>()) { it.name.substring(3).replaceFirstChar(Char::lowercaseChar) to toTree(it.invoke(value)) }
}
