/*
 * Holds composable lambdas for a greeting header, a "why" label in the primary text colour and an
 * example placeholder, each built once and shared by every caller.
 */
package com.ixdetix.desktop.today

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.format.i18n.t
import java.time.LocalTime

internal object TodayLambdas {
    /**
     * The profile name and hour (0–23) are read each time the lambda runs, so the greeting follows
     * the current clock.
     */
    internal val headerLambda: @Composable () -> Unit = { GreetingHeader(greetingLine(ProfileName.get(), LocalTime.now().hour), ProfileName.get()) }

    internal val whyLambda: @Composable () -> Unit = { Text(t("Why you\u2019re doing this"), color = Theme.textPrimary) }

    internal val examplePlaceholderLambda: @Composable () -> Unit = { Text(t("e.g. Be able to hike 10 miles")) }
}
