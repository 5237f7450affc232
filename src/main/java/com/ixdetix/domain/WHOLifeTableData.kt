package com.ixdetix.domain

/**
 * WHO life-table rates by region code, "name|male|female|both". The first commit has no data, so
 * every region falls back to the US table.
 */
internal val whoLifeTableRaw: Map<String, String> = emptyMap()
