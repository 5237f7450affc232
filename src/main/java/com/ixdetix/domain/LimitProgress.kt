/*
 * Derives what is left, the excess and a fill fraction from a count and a daily limit. The Double
 * constructor turns its inputs into non-negative integers before the same getters apply.
 */
package com.ixdetix.domain

import kotlin.math.floor
import kotlin.math.max

/** Progress of a count against a daily limit. Once over the limit, the fill is `limit / count`. */
data class LimitProgress(val count: Int, val limit: Int) {
  /** Negative inputs clamp to zero and fractions are floored. */
  constructor(count: Double, limit: Double) : this(
    floor(max(0.0, count)).toInt(),
    floor(max(0.0, limit)).toInt()
  )

  val left: Int
    get() = max(0, limit - count)

  val over: Int
    get() = max(0, count - limit)

  val isOver: Boolean
    get() = count > limit

  /** Fill fraction: within the limit `count / limit` (0 for a zero limit); past it `limit / count`. */
  val filled: Double
    get() =
      when {
        // Checked before the zero-limit case, and isOver ensures count is positive here. Count 5
        // with limit 0 gives 0.0, and count 12 with limit 10 gives about 0.83.
        isOver -> limit.toDouble() / count
        limit == 0 -> 0.0
        else -> count.toDouble() / limit
      }

  /** The limit's position on the fill while over the limit; null otherwise. */
  val marker: Double?
    get() = if (isOver) filled else null
}
