package com.raltalor.purple.android.push

/**
 * A received push message; originalMessage is the messaging platform's own object.
 */
class PushMessage(val originalMessage: Any)
