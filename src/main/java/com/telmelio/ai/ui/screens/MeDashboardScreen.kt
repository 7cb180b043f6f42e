/*
 * Renders the personal dashboard screen: a scaffolded, pull-to-refresh column with two titled
 * sections of four metric cards each, plus an info modal for each card. DashboardContent collects
 * uiState and refreshTrigger from MeDashboardViewModel and passes each dashboardData item to a
 * section composable. Each item's text value goes through parseValueToFloat into DashboardCard,
 * which animates the number and shows it through formatNumber. A pull sets a local flag and asks
 * the view model to refetch; the flag clears in the completion callback. The same refreshTrigger
 * is the animation key for every card, and a tap only sets one of eight local modal flags.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.AppTestPointsInfoModal
import com.telmelio.ai.ui.components.HiPinPointsInfoModal
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.PinPointsInfoModal
import com.telmelio.ai.ui.components.ReferralRewardsModal
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.DashboardMetricItem
import com.telmelio.ai.viewmodel.MeDashboardViewModel
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Wraps the dashboard in PageScaffold with an empty title and the dashboard background. The back
 * action pops the navigation stack through the injected NavigationManager.
 */
@Composable
fun MeDashboardScreen() {
    val navigationManager = koinInject<NavigationManager>()

    PageScaffold(
        backgroundRes = R.drawable.bg_main_dashboard,
        onBackClick = {
            navigationManager.navigateUp()
        },
        title = ""
    ) {
        DashboardContent()
    }
}

/**
 * Owns all screen-local state: the refresh flag and eight modal flags live here, while metric data
 * comes only from the view model. Every metric read goes through uiState.dashboardData?, so before
 * data arrives each section receives nulls and the cards show their fallback titles with value 0.
 */
@Composable
fun DashboardContent() {
    TrackScreenView("Me_Dashboard_Screen")

    val viewModel: MeDashboardViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()
    // refreshTrigger is never displayed. It is only forwarded as the cards' animate key, so only
    // its changes matter, not its value.
    val refreshTrigger by viewModel.refreshTrigger.collectAsState()
    
    // Pull-to-refresh state
    val isRefreshing = remember { mutableStateOf(false) }
    // isRefreshing.value is read during composition, so flipping the flag recomposes this function
    // and the SwipeRefresh spinner follows it.
    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing.value)

    // Modal states
    var showPinPointsInfoModal by remember { mutableStateOf(false) }
    // Each flag maps to exactly one modal further down. A card tap sets it true, and the modal's
    // close paths set it false.
    var showReferralRewardsModal by remember { mutableStateOf(false) }
    var showAppTestPointsModal by remember { mutableStateOf(false) }
    var showHiPinPointsModal by remember { mutableStateOf(false) }
    var showGlobalDataPinModal by remember { mutableStateOf(false) }
    var showGlobalDataModal by remember { mutableStateOf(false) }
    var showRegisteredUsersModal by remember { mutableStateOf(false) }
    var showPinIdHoldersModal by remember { mutableStateOf(false) }
    
    // onRefresh runs only on a user pull; this composable starts no fetch of its own.
    SwipeRefresh(
        state = swipeRefreshState,
        onRefresh = { 
            fetchDashboardWithFlag(viewModel, isRefreshing)
        }
    ) {
        // verticalScroll makes the column a nested-scroll source, which SwipeRefresh relies on to
        // detect the pull gesture.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 0.dp, end = 0.dp, top = 0.dp, bottom = 0.dp) // Remove padding
        ) {
            // My Earnings Section
            DashboardTopBar(title = "My Earnings")
            Spacer(modifier = Modifier.height(16.dp))
            // Each item may be null on its own; the section falls back per card, so a partial
            // response still renders all four cards.
            MyEarningsSection(
                pinPoints = uiState.dashboardData?.pinPoints,
                referralRewards = uiState.dashboardData?.referralRewards,
                appTestPoints = uiState.dashboardData?.appTestPoints,
                hipinPoints = uiState.dashboardData?.hipinPoints,
                refreshTrigger = refreshTrigger,
                onInfoClick = { showPinPointsInfoModal = true },
                onReferralRewardsClick = { showReferralRewardsModal = true },
                onAppTestPointsClick = { showAppTestPointsModal = true },
                onHiPinPointsClick = { showHiPinPointsModal = true }
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Ecosystem Overview Section
            DashboardTopBar(title = "Ecosystem Overview")
            Spacer(modifier = Modifier.height(16.dp))
            // Taps here only set modal flags; none of the ecosystem cards navigate anywhere.
            EcosystemOverviewSection(
                globalDataPin = uiState.dashboardData?.globalDataPin,
                globalData = uiState.dashboardData?.globalData,
                registeredUsers = uiState.dashboardData?.registeredUsers,
                pinIdHolders = uiState.dashboardData?.pinIdHolders,
                refreshTrigger = refreshTrigger,
                onGlobalDataPinInfoClick = { showGlobalDataPinModal = true },
                onGlobalDataInfoClick = { showGlobalDataModal = true },
                onRegisteredUsersInfoClick = { showRegisteredUsersModal = true },
                onPinIdHoldersInfoClick = { showPinIdHoldersModal = true }
            )

            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // Show modals
    if (showPinPointsInfoModal) {
        // onDismiss and onClose both clear the same flag, so closing the modal either way lets the
        // next tap open it again.
        PinPointsInfoModal(
            onDismiss = { showPinPointsInfoModal = false },
            onClose = { showPinPointsInfoModal = false }
        )
    }
    
    if (showReferralRewardsModal) {
        ReferralRewardsModal(
            onDismiss = { showReferralRewardsModal = false },
            onClose = { showReferralRewardsModal = false }
        )
    }
    
    if (showAppTestPointsModal) {
        AppTestPointsInfoModal(
            onDismiss = { showAppTestPointsModal = false },
            onClose = { showAppTestPointsModal = false }
        )
    }
    
    if (showHiPinPointsModal) {
        HiPinPointsInfoModal(
            onDismiss = { showHiPinPointsModal = false },
            onClose = { showHiPinPointsModal = false }
        )
    }
    
    if (showGlobalDataPinModal) {
        // The four ecosystem modals reuse the generic InfoModal with inline text, while the four
        // earnings modals are dedicated components. InfoModal takes only onDismiss, so that single
        // callback clears the flag.
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showGlobalDataPinModal = false },
            content = {
                Text(
                    text = "Global Data PIN represents the Daily PIN issuance by the PinCoin Engine, which is globally auto-distributed to users across the ecosystem. \n\nClaim 1 Global Data PIN daily from Claim Data.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    
    if (showGlobalDataModal) {
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showGlobalDataModal = false },
            content = {
                Text(
                    text = "User-specific organic data converted based on real usage participation in ecosystem. \n\nIt is not auto-claimable and must be received and converted by users.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    
    if (showRegisteredUsersModal) {
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showRegisteredUsersModal = false },
            content = {
                Text(
                    text = "The number of users registered on the VallaNix platform using a unique referral code.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    
    if (showPinIdHoldersModal) {
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showPinIdHoldersModal = false },
            content = {
                Text(
                    text = "The number of users with an active PIN ID linked to their account.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}

/**
 * Sets the flag before the request so the spinner appears at once. The only path that clears it is
 * the lambda handed to fetchDashboardData, so the spinner stays until the view model invokes it.
 */
private fun fetchDashboardWithFlag(vm: MeDashboardViewModel, flag: MutableState<Boolean>) {
    flag.value = true
    vm.fetchDashboardData { flag.value = false }
}

/**
 * The box is TopStart-aligned, but the text overrides that with Alignment.Center, so section
 * titles render centred across the full width.
 */
@Composable
fun DashboardTopBar(title: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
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

// Lays out four metric cards in two rows; missing items fall back to default titles and units.
@Composable
fun EcosystemOverviewSection(
    globalDataPin: DashboardMetricItem?,
    globalData: DashboardMetricItem?,
    registeredUsers: DashboardMetricItem?,
    pinIdHolders: DashboardMetricItem?,
    refreshTrigger: Boolean,
    onGlobalDataPinInfoClick: () -> Unit = {},
    onGlobalDataInfoClick: () -> Unit = {},
    onRegisteredUsersInfoClick: () -> Unit = {},
    onPinIdHoldersInfoClick: () -> Unit = {}
) {
    // Row 1: Global Data PIN (left) + Global Data (right)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weight(1f) boxes split the row width evenly after the 8 dp gap, so both cards in a
        // row are always the same width.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // All four cards share one refreshTrigger, so a flip replays the count-up on every card.
            DashboardCard(
                title = globalDataPin?.title ?: "Global Data PIN",
                value = parseValueToFloat(globalDataPin?.value),
                unit = globalDataPin?.unit ?: "",
                change = null,
                iconRes = null,
                subtitle = globalDataPin?.subtitle,
                subtitleColor = globalDataPin?.subtitleColor,
                animate = refreshTrigger,
                onClick = onGlobalDataPinInfoClick
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Global Data is the only ecosystem card whose unit defaults to "TB". The other three
            // show no unit text when the item or its unit is missing.
            DashboardCard(
                title = globalData?.title ?: "Global Data",
                value = parseValueToFloat(globalData?.value),
                unit = globalData?.unit ?: "TB",
                change = null,
                iconRes = null,
                subtitle = globalData?.subtitle,
                subtitleColor = globalData?.subtitleColor,
                animate = refreshTrigger,
                onClick = onGlobalDataInfoClick
            )
        }
    }
    Spacer(modifier = Modifier.height(16.dp))
    // Row 2: Registered User (left) + PIN ID Holders (right)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // change and iconRes stay null for every ecosystem card, so none of them shows a trend
            // row or an icon.
            DashboardCard(
                title = registeredUsers?.title ?: "Registered User",
                value = parseValueToFloat(registeredUsers?.value),
                unit = registeredUsers?.unit ?: "",
                change = null,
                iconRes = null,
                subtitle = registeredUsers?.subtitle,
                subtitleColor = registeredUsers?.subtitleColor,
                animate = refreshTrigger,
                onClick = onRegisteredUsersInfoClick
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            DashboardCard(
                title = pinIdHolders?.title ?: "PIN ID Holders",
                value = parseValueToFloat(pinIdHolders?.value),
                unit = pinIdHolders?.unit ?: "",
                change = null,
                iconRes = null,
                subtitle = pinIdHolders?.subtitle,
                subtitleColor = pinIdHolders?.subtitleColor,
                animate = refreshTrigger,
                onClick = onPinIdHoldersInfoClick
            )
        }
    }
}

// Lays out the four earnings cards in two rows like EcosystemOverviewSection; PIN Points opens
// the general info modal.
@Composable
fun MyEarningsSection(
    pinPoints: DashboardMetricItem?,
    referralRewards: DashboardMetricItem?,
    appTestPoints: DashboardMetricItem?,
    hipinPoints: DashboardMetricItem?,
    refreshTrigger: Boolean,
    onInfoClick: () -> Unit = {},
    onReferralRewardsClick: () -> Unit = {},
    onAppTestPointsClick: () -> Unit = {},
    onHiPinPointsClick: () -> Unit = {}
) {
    // Rows are built as data, and each Triple holds the item, its fallback title and its tap
    // handler. forEachIndexed adds the 16 dp spacer only before row index 1, matching the gap
    // between rows in EcosystemOverviewSection.
    listOf(
        listOf(Triple(pinPoints, "PIN Points", onInfoClick), Triple(referralRewards, "Referral Rewards", onReferralRewardsClick)),
        listOf(Triple(appTestPoints, "App Test Points", onAppTestPointsClick), Triple(hipinPoints, "HiPIN Points", onHiPinPointsClick))
    ).forEachIndexed { row, cards ->
        if (row > 0) Spacer(modifier = Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            cards.forEach { (item, title, onClick) ->
                Box(modifier = Modifier.weight(1f)) {
                    // Earnings cards pass percentageChange as change, so a non-empty value adds
                    // the green trend row. iconRes is left at its default null.
                    DashboardCard(
                        title = item?.title ?: title,
                        value = parseValueToFloat(item?.value),
                        unit = item?.unit ?: "",
                        change = item?.percentageChange,
                        subtitle = item?.subtitle,
                        subtitleColor = item?.subtitleColor,
                        animate = refreshTrigger,
                        onClick = onClick
                    )
                }
            }
        }
    }
}

/**
 * Draws one fixed-height card with three parts: a title with an optional coloured subtitle, the
 * animated number with an optional unit and icon, and an optional trend row. The card is clickable
 * only when onClick is non-null.
 */
@Composable
fun DashboardCard(
    title: String,
    value: Float,
    unit: String = "",
    unitTextSize: androidx.compose.ui.unit.TextUnit = 16.sp,
    change: String? = null,
    iconRes: Int? = null,
    subtitle: String? = null,
    subtitleColor: String? = null,
    animate: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // 数字变化动画
    var startAnimation by remember { mutableStateOf(false) }
    
    // The effect restarts whenever value or animate changes. Because animate is a Boolean, any
    // flip of refreshTrigger restarts it even if value is unchanged. Resetting startAnimation
    // retargets the animation toward 0, and 300 ms later back to value. A card showing 250
    // therefore sags toward 0 briefly, then climbs back to 250 over 1000 ms.
    LaunchedEffect(value, animate) {
        startAnimation = false
        delay(300) // 延迟300ms再开始动画
        startAnimation = true
    }
    
    // On first composition the animated value starts at 0 and holds through the 300 ms delay. A
    // new card with value 42 reads "0", then counts up to "42".
    val currentValue by animateFloatAsState(
        targetValue = if (startAnimation) value else 0f,
        animationSpec = tween(
            durationMillis = 1000,
            delayMillis = 0,
            easing = FastOutSlowInEasing
        ),
        label = "value animation"
    )
    
    // The shape passed to shadow matches the card's 16 dp corners, so the shadow follows the
    // rounded outline. Click handling is attached only when a handler exists.
    Card(
        modifier = modifier
            .height(90.dp)
            .shadow(
                elevation = 8.dp,
                spotColor = Color.Black.copy(alpha = 0.1f),
                shape = RoundedCornerShape(16.dp)
            )
            .then(
                if (onClick != null) {
                    Modifier.clickable { onClick() }
                } else {
                    Modifier
                }
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFFFFFFF).copy(alpha = 0.75f)
        ),
        border = BorderStroke(1.dp, Color(0xFFFAFAFA).copy(alpha = 0.45f))
    ) {
        // SpaceBetween spreads the title row, value row and optional trend row over the fixed 90
        // dp height, minus the 15 dp padding on each side.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // 标题和备注
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 2.dp)
            ) {
                Text(
                    text = title,
                    style = TextStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Default,
                        letterSpacing = 0.sp,
                        lineHeight = 20.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                
                // 备注信息
                if (!subtitle.isNullOrEmpty()) {
                    // parseColorString returns null for a missing or malformed colour, and the
                    // subtitle then uses the same dark colour as the title.
                    Text(
                        text = "  $subtitle", // 添加空格保持间距
                        style = TextStyle(
                            color = parseColorString(subtitleColor) ?: Color(0xFF1C1F25),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Default,
                            letterSpacing = 0.sp,
                            lineHeight = 20.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            
            // 数值和单位
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The text shows currentValue, not value, so it changes on every animation frame.
                // Below 100, fractional frames show one decimal, such as "41.7", before settling
                // on "42".
                Text(
                    text = formatNumber(currentValue),
                    style = TextStyle(
                        color = Color(0xFF1C1F25),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Default,
                        letterSpacing = 0.sp,
                        lineHeight = 33.sp
                    )
                )
                
                if (unit.isNotEmpty()) {
                    // The line height is 1.2 times unitTextSize, so the default 16 sp unit gets
                    // 19.2 sp.
                    Text(
                        text = unit,
                        style = TextStyle(
                            color = Color(0xFF1C1F25),
                            fontSize = unitTextSize,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Default,
                            letterSpacing = 0.sp,
                            lineHeight = unitTextSize * 1.2f // 动态行高
                        ),
                        modifier = Modifier.padding(bottom = 2.dp)
                    )
                }
                
                // 主图标（与单位同行）
                if (iconRes != null) {
                    Image(
                        painter = painterResource(id = iconRes),
                        contentDescription = "Icon",
                        modifier = Modifier.size(30.dp)
                    )
                }
            }

            // An empty change is treated like null. The arrow is always the rising drawable,
            // whatever the change text says.
            if (change != null && change.isNotEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // 变化数值
                    Text(
                        text = change,
                        style = TextStyle(
                            color = Color(0xFF43C6A7),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Default,
                            letterSpacing = 0.sp,
                            lineHeight = 18.sp
                        )
                    )

                    // 上升图标
                    Image(
                        painter = painterResource(id = R.drawable.arrow_rise),
                        contentDescription = "Trend",
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}

// Small dashboard helpers: number formatting plus value and colour parsing.

private fun formatNumber(num: Float): String {
    // Values of 100 or more, and whole values, drop decimals; others keep one. For example, 1234.6
    // gives "1235", 42.0 gives "42" and 3.14 gives "3.1". String.format uses the default locale,
    // so the decimal separator follows device settings.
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
    // Commas are stripped first, so "1,234" parses as 1234. A null value becomes "0" and yields
    // 0f.
    val clean = value?.replace(",", "") ?: "0"
    // A trailing "k" stands for thousands, so "1.5k" reads as 1500
    if (clean.endsWith("k")) {
        // "1.5k" becomes "1.5" times 1000, which is 1500f. A prefix that is not a number yields
        // 0f.
        return clean.removeSuffix("k").toFloatOrNull()?.times(1000f) ?: 0f
    }
    // A "k" anywhere else is replaced by "000", so "2k5" becomes "20005". Anything still
    // unparseable falls back to 0f, including a suffix written as uppercase "K".
    return clean.replace("k", "000").toFloatOrNull() ?: 0f
}

/**
 * Accepts an optional leading "#" followed by 6 or 8 characters; any other length returns null.
 * Null or empty input returns null before any parsing.
 */
private fun parseColorString(colorString: String?): Color? {
    if (colorString.isNullOrEmpty()) return null
    // android.graphics.Color.parseColor throws IllegalArgumentException on characters that are not
    // hex. The catch turns that into null, so the caller's fallback colour applies.
    return try {
        val cleaned = colorString.removePrefix("#")
        when (cleaned.length) {
            // parseColor reads six digits as RGB with full opacity and eight digits as ARGB, so
            // "#80FF0000" is half-transparent red. The "#" is re-added because parseColor requires
            // it.
            6 -> Color(android.graphics.Color.parseColor("#$cleaned"))
            8 -> Color(android.graphics.Color.parseColor("#$cleaned"))
            else -> null
        }
    } catch (e: Exception) { null }
}
