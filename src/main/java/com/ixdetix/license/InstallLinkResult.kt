/*
 * Lists how a send can end. The controller's when covers all three without an else, and each
 * result leads to a different phase.
 */
package com.ixdetix.license

/**
 * The three things a send can come back as: 202 is [SENT], 400 is [INVALID_EMAIL], anything
 * else, errors included, is [FAILED]. Typed outcomes rather than a boolean, so the controller
 * cannot fold "the server said this address is wrong" and "the network is down" into the same
 * message.
 */
enum class InstallLinkResult {
    SENT,
    INVALID_EMAIL,
    FAILED,
}
