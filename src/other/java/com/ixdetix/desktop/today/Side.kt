/*
 * Private enum of three placements, above, below and trailing, usable only within this file.
 */
package com.ixdetix.desktop.today

private enum class Side { ABOVE, BELOW, TRAILING }
