package com.telmelio.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telmelio.ai.viewmodel.DashboardMetricItem

// Lays out four metric cards in two rows; missing items fall back to default titles and units.
@Composable
fun EcosystemOverviewSection(
    pinItem: DashboardMetricItem?,
    globalDataItem: DashboardMetricItem?,
    userItem: DashboardMetricItem?,
    holderItem: DashboardMetricItem?,
    isHighlighted: Boolean,
    onFirstClick: () -> Unit = {},
    onSecondClick: () -> Unit = {},
    onThirdClick: () -> Unit = {},
    onFourthClick: () -> Unit = {}
) {
    // Row 1: Global Data PIN (left) + Global Data (right)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on both boxes splits the row width equally after the 8dp gap, so each card
        // gets half whatever its content.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // All four cards share one isHighlighted flag, so highlighting cannot target a single
            // card.
            DashboardCard(
                title = pinItem?.title ?: "Global Data PIN",
                value = parseValueToFloat(pinItem?.value),
                unit = pinItem?.unit ?: "",
                extraText = null,
                iconRes = null,
                subtitle = pinItem?.subtitle,
                subtitleColor = pinItem?.subtitleColor,
                isHighlighted = isHighlighted,
                onClick = onFirstClick
            )
        }
        // Only this card falls back to a "TB" unit; the other three use an empty unit when their
        // item is null.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            DashboardCard(
                title = globalDataItem?.title ?: "Global Data",
                value = parseValueToFloat(globalDataItem?.value),
                unit = globalDataItem?.unit ?: "TB",
                extraText = null,
                iconRes = null,
                subtitle = globalDataItem?.subtitle,
                subtitleColor = globalDataItem?.subtitleColor,
                isHighlighted = isHighlighted,
                onClick = onSecondClick
            )
        }
    }
    // This function emits two Rows and a Spacer with no wrapping container, so the caller's layout
    // decides how they are placed; the 16dp gap only separates the rows vertically when that
    // layout stacks them.
    Spacer(modifier = Modifier.height(16.dp))
    // Row 2: Registered User (left) + PIN ID Holders (right)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The same equal split as the first row keeps these cards aligned under the ones above.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            DashboardCard(
                title = userItem?.title ?: "Registered User",
                value = parseValueToFloat(userItem?.value),
                unit = userItem?.unit ?: "",
                extraText = null,
                iconRes = null,
                subtitle = userItem?.subtitle,
                subtitleColor = userItem?.subtitleColor,
                isHighlighted = isHighlighted,
                onClick = onThirdClick
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            DashboardCard(
                title = holderItem?.title ?: "PIN ID Holders",
                value = parseValueToFloat(holderItem?.value),
                unit = holderItem?.unit ?: "",
                extraText = null,
                iconRes = null,
                subtitle = holderItem?.subtitle,
                subtitleColor = holderItem?.subtitleColor,
                isHighlighted = isHighlighted,
                onClick = onFourthClick
            )
        }
    }
}
