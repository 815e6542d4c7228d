// Stand-in for the Firebase Realtime Database SDK: a path in the in-process tree of FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + splitPath(pathString))

    fun push() = child(database.pushKey())

    /**
     * Resolves at once from the in-process tree, while the real SDK's get completes
     * asynchronously.
     */
    fun get(): Task<DataSnapshot> = Tasks.forResult(database.snapshot(path))

    fun setValue(value: Any?): Task<Void> = database.write(path, mapOf("" to value))

    fun updateChildren(update: Map<String, Any?>): Task<Void> = database.write(path, update)

    fun removeValue(): Task<Void> = setValue(null)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)
}
