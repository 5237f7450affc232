/*
 * Private enum naming two panel sheets, add and day, usable only within this file.
 */
package com.ixdetix.desktop.today

private enum class PanelSheet { ADD, DAY }
