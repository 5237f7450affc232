package com.ixdetix.sync

/**
 * The server rejected this device's stored session, with the HTTP [status] it answered.
 */
class SyncAuthorizationError(val status: Int, message: String) : Exception(message)
