/*
 * Holds one composable lambda that shows a translated prompt in the theme's primary text colour.
 */
package com.ixdetix.desktop.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Suppress("BackingPropertyName", "ObjectPropertyName", "ObjectPropertyNaming", "FunctionName")
internal object ComposableSingletonsProgressKt {
  /**
   * Stored as an object property, so it is created once and shared.
   */
  internal val `lambda$_1408262441`: @Composable () -> Unit =  {
      Text(text = t("Log a stretch of days"), color = Theme.textPrimary)
  }
}
