/*
 * Holds ready-made Compose UI pieces for a desktop "What's New" dialog as public lambda fields, so
 * callers pass them into slots instead of rebuilding them. Two lambdas draw row-scoped action
 * labels, two draw the same title, and one draws the scrollable body. The body pulls the release
 * list from WhatsNew and hands each item to WhatsNewRow.
 */
package com.ixdetix.desktop.whatsnew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Theme
import com.ixdetix.format.WhatsNew
import com.ixdetix.format.i18n.t

@kotlin.Suppress(names = ["warnings", "RemoveRedundantQualifierName", "unused", "UnusedImport", "UnusedPrivateMember", "UnusedReceiverParameter"])
public object ComposableSingletons_DesktopWhatsNewKt {
  /**
   * The RowScope receiver lets this label be passed wherever row-scoped content is expected; the
   * text goes through t before display.
   */
  public val lambda_1946075015: @Composable() (RowScope.() -> Unit) =
      @Composable
      @Suppress("LambdaName")
      {
        Text(text = t("See every release"),
                color = Theme.accentInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,)
      }

  public val lambda_358861166: @Composable() (RowScope.() -> Unit) =
      @Composable
      @Suppress("LambdaName")
      {
        Text(text = t("Don't show again"),
                color = Theme.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,)
      }

  /**
   * Identical to the next field; each is a separate lambda instance, so they are not
   * interchangeable by identity.
   */
  public val lambda_992477075: @Composable() () -> Unit =
      @Composable
      @Suppress("LambdaName")
      {
        Text(text = t("What's New"), color = Theme.textPrimary)
      }

  public val lambda_1371075603: @Composable() () -> Unit =
      @Composable
      @Suppress("LambdaName")
      {
        Text(text = t("What's New"), color = Theme.textPrimary)
      }

  public val lambda_729989460: @Composable() () -> Unit =
      @Composable
      @Suppress("LambdaName")
      {
        // The width floor of 380dp keeps the dialog from shrinking, and the 420dp height cap with
        // verticalScroll makes long histories scroll inside it instead of growing it.
        Column(modifier = Modifier
                .widthIn(min = 380.dp)
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),) {
          // The list is read again on each composition and drawn in the order WhatsNew returns it.
          WhatsNew.releases("windows").forEach { release ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
              // The dollar sign is escaped so Kotlin keeps the "%1$s" placeholder literal for t to
              // fill with the version.
              Text(text = t("Version %1\$s", release.version),
                      color = Theme.textSecondary,
                      fontSize = 12.sp,
                      fontWeight = FontWeight.SemiBold,)
              release.items.forEach { item ->
                WhatsNewRow(item = item)
              }
            }
          }
        }
      }
}
