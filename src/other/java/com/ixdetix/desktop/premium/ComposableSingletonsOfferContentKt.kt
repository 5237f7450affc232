/*
 * Keeps one shared composable lambda that shows an offer message as three translated lines,
 * followed by a row that pairs a sign-off line with an 84 dp photo.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.ixdetix.format.i18n.t

/**
 * Holds the signed offer letter shown in OfferContent as a single shared composable lambda.
 */
@OptIn(ComposeCompilerApi::class)
internal object `ComposableSingletons$OfferContentKt` {
    /**
     * Created with the fixed key 2068777413 and tracked set to false; the cast only restates the
     * declared type.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$2068777413`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2068777413,
        false,
        @Composable {
            // No layout wraps these calls, so the caller's container decides how the lines stack.
            LetterLine(t("Hi- Sam here again!"))
            LetterLine(t("Will you please consider an annual plan to The Long View for 20% off now?"))
            LetterLine(t("I hope you’ve enjoyed using The Long View the past few days."))
            // Vertical centering aligns the sign-off with the photo's middle, and there is 12 dp
            // of space between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LetterLine(t("Cheers -Sam"))
                LeeBioPhoto(84.dp)
            }
        },
    ) as Function2<Composer, Int, Unit>
}
