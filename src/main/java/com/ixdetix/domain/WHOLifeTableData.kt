package com.ixdetix.domain

/**
 * WHO life-table rates by region code, "name|male|female|both". No data ships in this build, so
 * every region falls back to the US table.
 */
internal val whoLifeTableRaw: Map<String, String> = emptyMap()
