/*
 * Formats chart values as percentages with one decimal.
 */
package com.telmelio.ai.ui.screens

import com.github.mikephil.charting.formatter.ValueFormatter

// Custom ValueFormatter for percentages
class PercentValueFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        // The value is not scaled by 100, so 42.37 prints as "42.4%".
        return String.format("%.1f%%", value)
    }
}
