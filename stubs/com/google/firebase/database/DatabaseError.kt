// Stand-in for the Firebase Realtime Database SDK: why a listener was cancelled.
package com.google.firebase.database

class DatabaseError(val message: String)
