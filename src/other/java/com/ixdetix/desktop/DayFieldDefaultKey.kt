/*
 * Key function that ignores its item and always returns null.
 */
package com.ixdetix.desktop

object DayFieldDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
