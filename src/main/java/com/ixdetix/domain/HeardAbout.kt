/*
 * Maps each referral answer to its raw string and back. fromRaw is an exact, case-sensitive match,
 * so an unrecognised or differently cased value gives null.
 */
package com.ixdetix.domain

/**
 * How the user heard about the app. `raw` is the value stored and sent for each answer.
 */
enum class HeardAbout(val raw: String) {
  GOOGLE("google"),
  AI("ai"),
  FRIEND("friend"),
  REDDIT("reddit"),
  TWITTER("twitter"),
  YOUTUBE("youtube"),
  TIKTOK("tiktok"),
  DOCTOR("doctor"),
  APPSTORE("appstore"),
  OTHER("other"),
  WEBSITE("website"),
    ;

  companion object {
      /** The entry whose `raw` matches; null when none matches or [raw] is null. */
      fun fromRaw(raw: String?): HeardAbout? = entries.firstOrNull { it.raw == raw }
  }
}
