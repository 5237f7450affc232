package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

/** Money card: price per pack and cigarettes per pack, saved when each field is committed. */
@Composable
private fun ColumnScope.moneySectionContent(
    appModel: AppModel,
    priceText: MutableState<String>,
    packText: MutableState<String>,
) {
    SectionHeader(t("Money saved"))
    Text(
        t("Used to work out what quitting is saving you, on the Money tab."),
        modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        color = Theme.textSecondary,
        fontSize = 12.sp,
    )
    NumberField(
        t("Price per pack"),
        priceTextValue(priceText),
        Format.money(0.0),
        KeyboardType.Decimal,
        { setPriceTextValue(priceText, decimalsOnly(it)) },
        {
            // An amount that fails to parse or is zero or less is ignored, so the stored price
            // stays as it was.
            val price = MoneySaved.parsePrice(priceTextValue(priceText))
            // A blank price clears the setting; anything else must parse to a positive amount.
            if (priceTextValue(priceText).isBlank()) {
                // The current pack size is passed back unchanged so only the price is cleared.
                appModel.updateMoneySettings(null, appModel.settings.cigarettesPerPack)
            } else if (price != null && price > 0.0) {
                appModel.updateMoneySettings(price, appModel.settings.cigarettesPerPack)
            }
        },
    )
    Box(Modifier.padding(top = 14.dp)) {
        // Each edit keeps only digits and at most three of them, so "2a05x9" becomes "205".
        NumberField(
            t("Cigarettes per pack"),
            packTextValue(packText),
            L10n.count(20),
            KeyboardType.Number,
            { setPackTextValue(packText, it.filter(Char::isDigit).take(3)) },
            {
                // When the text doesn't parse as a whole count, nothing is saved and the previous
                // pack size stays.
                MoneySaved.parseWholeCount(packTextValue(packText))?.let {
                    appModel.updateMoneySettings(appModel.settings.pricePerPack, it)
                }
            },
        )
    }
}

/** Shows or hides the mini window, or asks for an upgrade when it isn't allowed. */
private fun miniWindowToggle(allowed: Boolean, appModel: AppModel, visible: Boolean) {
    // Without permission the requested visibility is dropped and only an upgrade prompt for the
    // "mini_window" gate is raised.
    if (allowed) appModel.setMiniWindowVisible(visible) else appModel.requestUpgrade(gate = "mini_window")
}
