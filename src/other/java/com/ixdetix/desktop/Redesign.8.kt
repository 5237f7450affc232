/*
 * Builds a card from two slots: the header is centered in a full-width box, and the body is
 * stacked below it in a column, starting at the top and aligned to the start edge.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card that lays out a centered header box above a column body.
@Composable
private fun BigCard(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(modifier = modifier) {
        // The box fills the card's width, so centering places the header in the middle of the
        // card.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            header()
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Passing this gives the body the column's scope, so it can use column modifiers such
            // as weight.
            content(this)
        }
    }
}
