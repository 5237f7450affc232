/*
 * Names the two entitlement levels, FREE and PREMIUM.
 */
package com.ixdetix.domain

enum class EntitlementTier { FREE, PREMIUM }
