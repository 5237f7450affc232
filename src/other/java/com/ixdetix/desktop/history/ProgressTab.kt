/*
 * Names two choices, STEP and DAY, and is visible only within this file.
 */
package com.ixdetix.desktop.history

private enum class ProgressTab { STEP, DAY }
