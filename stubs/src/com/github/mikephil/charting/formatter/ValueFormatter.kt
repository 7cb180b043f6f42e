// Stand-in for MPAndroidChart's value formatter (com.github.mikephil.charting.formatter.ValueFormatter):
// the base class chart formatters such as PercentValueFormatter extend.
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}
