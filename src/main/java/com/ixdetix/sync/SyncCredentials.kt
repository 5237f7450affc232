package com.ixdetix.sync

/** The bearer token the sync engine authenticates with. */
data class SyncCredentials(val sessionToken: String)
