package com.telmelio.ai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.viewmodel.MeDashboardViewModel

// Small helpers that read and write the dashboard's boolean UI flags, a helper
// that starts a dashboard data fetch while toggling a flag, and the composable top bar.

private fun writeDashboardFlag7(flag: MutableState<Boolean>, value: Boolean) {
    // Writing a MutableState schedules recomposition of whatever read it during composition.
    flag.value = value
}

/**
 * A read made during composition subscribes that scope to later writes.
 */
private fun readDashboardFlag6(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag10(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag9(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun readDashboardFlag12(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag13(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag15(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag16(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag18(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag19(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag21(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag22(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag24(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag25(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag27(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag28(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDashboardFlag30(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeDashboardFlag31(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun fetchDashboardWithFlag(vm: MeDashboardViewModel, flag: MutableState<Boolean>) {
    // Raising the flag before the fetch starts means a completion that runs at once still ends
    // with the flag cleared; raised afterwards, it would stay true.
    writeDashboardFlag7(flag, true)
    // The flag is lowered only inside this callback, so it remains true for as long as the
    // callback has not run.
    vm.fetchDashboardData { writeDashboardFlag7(flag, false) }
}

@Composable
fun DashboardTopBar(title: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier.align(Center) overrides the Box's TopStart for this child, centring it across
        // the full width; textAlign only centres lines within the text's own bounds.
        Text(
            text = title,
            style = TextStyle(
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1C1F25),
                lineHeight = 26.sp,
                fontFamily = FontFamily.Default,
                textAlign = TextAlign.Center
            ),
            modifier = Modifier.align(Alignment.Center)
        )
    }
}
