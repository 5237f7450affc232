/*
 * Pairs a numeric status with the raw, unparsed text body of an account response.
 */
package com.ixdetix.license

data class AccountResponse(val status: Int, val body: String)
