package com.telmelio.ai.ui.screens

import androidx.compose.ui.graphics.Color

// Small dashboard helpers: number formatting plus value and colour parsing.

private fun formatNumber(num: Float): String {
    // From 100 up, values round to whole numbers, so 150.7 shows "151", while 99.5 keeps "99.5".
    return if (num >= 100) {
        String.format("%.0f", num)
    } else if (num == num.toInt().toFloat()) {
        String.format("%.0f", num)
    } else {
        String.format("%.1f", num)
    }
}

// Helper Functions
private fun parseValueToFloat(value: String?): Float {
    // Null reads as 0.
    val clean = value?.replace(",", "") ?: "0"
    // A trailing "k" stands for thousands, so "1.5k" reads as 1500
    if (clean.endsWith("k")) {
        return clean.removeSuffix("k").toFloatOrNull()?.times(1000f) ?: 0f
    }
    return clean.replace("k", "000").toFloatOrNull() ?: 0f
}

private fun parseColorString(colorString: String?): Color? {
    if (colorString.isNullOrEmpty()) return null
    return try {
        val cleaned = colorString.removePrefix("#")
        // Only RRGGBB or AARRGGBB passes; other lengths, or digits parseColor rejects by throwing,
        // give null.
        when (cleaned.length) {
            6 -> Color(android.graphics.Color.parseColor("#$cleaned"))
            8 -> Color(android.graphics.Color.parseColor("#$cleaned"))
            else -> null
        }
    } catch (e: Exception) { null }
}
