package com.raltalor.purple.android.tracking

/**
 * Gives the services the id of the app's user.
 */
class UserIdProvider(val userId: String)
