/*
 * Holds an account's database key and username, either of which may be empty.
 */
package com.lorlelin.apklogin.entities

data class Account(val id: String, val username: String)
