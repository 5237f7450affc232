/*
 * Shows the optional setup tasks as a checklist card and opens the chosen task in a dialog.
 * FinishSetupCard lists appModel.finishSetupItems, marks each one done if it is in
 * finishSetupDone, and keeps the tapped item in local state. While that state is non-null, a
 * dialog shows FinishSetupPage, which picks a step screen by item. Each step's finish callback
 * records the item as done in appModel and clears the state, which closes the dialog. The private
 * title extension gives the row labels and the screen-reader text.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.onboarding.MilestonesStep
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.onboarding.OnboardingScaffold
import com.ixdetix.desktop.onboarding.StepTitle
import com.ixdetix.desktop.onboarding.WidgetTrayStep
import com.ixdetix.desktop.settings.alsoCountSection
import com.ixdetix.domain.FinishSetupItem
import com.ixdetix.format.i18n.t

// Onboarding's optional steps as one checklist card; each row opens its step in a dialog.
@Composable
fun FinishSetupCard(appModel: AppModel) {
    // Holds the item whose dialog is showing, and null means no dialog. remember keeps it across
    // recompositions only while this card stays in the composition.
    var open by remember { mutableStateOf<FinishSetupItem?>(null) }
    Card {
        Text(t("Finish setting up"), color = Theme.textPrimary, fontSize = 20.sp, fontFamily = FontFamily.Serif)
        // The count is read from appModel.finishSetupRemaining, not worked out here from the rows
        // below. So the header and the check marks agree only when the model keeps both
        // collections in step.
        Text(
            t("%1\$d left. Any order works.", appModel.finishSetupRemaining.size),
            color = Theme.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
        )
        for (item in appModel.finishSetupItems) {
            // Rows that are already done stay clickable, so a finished step can be opened again.
            val isDone = item in appModel.finishSetupDone
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // The tap is logged under the lowercased enum name, for example OTHER_HABITS
                    // becomes "other_habits". Setting open causes a recomposition that shows the
                    // dialog.
                    Stats.tap("finish_setup", item.name.lowercase()); open = item
                }.padding(vertical = 12.dp).semantics {
                    // Combines the title and status into one spoken label, for example "Talk to
                    // The Long View, Done". The icons below pass a null description so they are
                    // not read out on their own.
                    contentDescription = item.title() + ", " + if (isDone) t("Done") else t("Not done")
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    if (isDone) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
                    modifier = Modifier.size(22.dp), tint = if (isDone) Theme.accent else Theme.textSecondary,
                )
                Text(
                    item.title(), color = if (isDone) Theme.textSecondary else Theme.textPrimary,
                    fontSize = 16.sp, modifier = Modifier.weight(1f),
                )
                Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(18.dp), tint = Theme.textSecondary)
            }
        }
    }
    // Dismissing the dialog clears open without marking the item done. Only a step's finish
    // callback records completion.
    open?.let { item ->
        Dialog(onDismissRequest = { open = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.widthIn(max = 640.dp), color = Theme.background) {
                Column(Modifier.fillMaxSize().background(Theme.background), verticalArrangement = Arrangement.Top) {
                    // onDone marks the item done before closing, so the row shows its check mark
                    // as soon as the dialog disappears.
                    FinishSetupPage(appModel, item, onDone = { appModel.markFinishSetupDone(item); open = null })
                }
            }
        }
    }
}

@Composable
private fun FinishSetupPage(appModel: AppModel, item: FinishSetupItem, onDone: () -> Unit) {
    // A new draft is made each time a dialog opens, because FinishSetupPage leaves the composition
    // whenever open goes back to null.
    val draft = remember { OnboardingDraft() }
    when (item) {
        FinishSetupItem.OTHER_HABITS -> OnboardingScaffold(footer = {
            PrimaryButton(t("Done"), onClick = { Stats.tap("finish_setup", "done"); onDone() })
        }) {
            StepTitle(t("Count more than cigarettes"), t("Pouches, vapes, patches, gum and lozenges."))
            alsoCountSection(appModel)
        }
        FinishSetupItem.MILESTONES -> MilestonesStep(
            onContinue = { Stats.tap("finish_setup", "done_milestones"); onDone() },
            buttonTitle = t("Done"),
        )
        // Voice has no page of its own; it is marked done at once.
        FinishSetupItem.VOICE -> onDone()
        FinishSetupItem.WIDGETS -> {
            // Pre-fill the draft from the saved profile.
            appModel.profile?.let {
                draft.extras = it.extras
                draft.age = it.currentAge; draft.sex = it.sex
                draft.cigarettesPerDay = it.baselineCigarettesPerDay
                // Values under one year, including negatives, become 0, and the rest are
                // truncated, for example 12.9 becomes 12.
                draft.yearsSmoking = if (it.yearsSmoking < 1.0) 0 else it.yearsSmoking.toInt()
            }
            WidgetTrayStep(
                onContinue = { Stats.tap("finish_setup", "done_widgets"); onDone() },
                0, 0, buttonTitle = t("Done"),
            )
        }
    }
}

/**
 * The when has no else branch, so adding a FinishSetupItem constant fails to compile until it gets
 * a label here and a branch in FinishSetupPage.
 */
private fun FinishSetupItem.title(): String = when (this) {
    FinishSetupItem.MILESTONES -> t("Pick how milestones show")
    FinishSetupItem.WIDGETS -> t("Put your number in a small window")
    FinishSetupItem.VOICE -> t("Talk to The Long View")
    FinishSetupItem.OTHER_HABITS -> t("Count pouches, vapes and more")
}
