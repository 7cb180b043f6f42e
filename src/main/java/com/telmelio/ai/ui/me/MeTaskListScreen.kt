/*
 * Renders the weekly task screen from the state of a Koin-provided MeTaskListViewModel: a spinner
 * while loading, the error text when one is set, and otherwise a summary card followed by one card
 * per task. Two pieces of local Compose state drive the overlays: a flag for the weekly guide
 * modal and the task whose detail modal is open. From the detail modal, a custom-scheme link is
 * mapped through fixed tables to a route and, where needed, a parent route for NavigationManager,
 * and any other link is opened with an external ACTION_VIEW intent. The claim action asks the
 * ViewModel to check the task and reports the outcome with a toast.
 */
package com.telmelio.ai.ui.me

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelio.ai.ui.components.PagePadding
import com.telmelio.ai.ui.components.TaskDetailModal
import com.telmelio.ai.ui.components.WeeklyTasksGuideModal
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeTaskListViewModel

/**
 * MeTaskList页面
 * 显示任务列表和周摘要
 */
@Composable
fun MeTaskListScreen() {
    // 追踪页面访问
    TrackScreenView("MeTaskList_Screen")

    val viewModel = org.koin.androidx.compose.koinViewModel<MeTaskListViewModel>()
    // collectAsState recomposes the screen each time the ViewModel's state flow emits, so the
    // loading, error and list branches below always reflect the latest emission.
    val uiState by viewModel.uiState.collectAsState()
    val navigationManager = org.koin.compose.koinInject<NavigationManager>()
    val context = LocalContext.current
    
    // Modal state management
    var showWeeklyTasksModal by remember { mutableStateOf(false) }
    // Null means no detail modal is shown. The clicked TaskItem itself is held, so the modal keeps
    // showing that captured object even if a later state emission replaces the list.
    var selectedTask by remember { mutableStateOf<TaskItem?>(null) }
    
    // 加载任务数据
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load starts on the first composition only and is not repeated on
        // recompositions.
        viewModel.loadTaskList()
    }
    
    // The modals further down sit inside the theme but after the Box, so they are drawn on top of
    // the whole page content.
    MaterialTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // As the Box's first child the background image is drawn beneath the column;
            // FillBounds stretches it to the screen without keeping its aspect ratio.
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(id = com.telmelio.ai.R.drawable.bg_me),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.FillBounds
            )

            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = PagePadding.horizontal,
                        top = PagePadding.top,
                        end = PagePadding.horizontal
                    )
            ) {
            // 顶部导航栏：返回箭头 + 居中标题
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A remembered interaction source with a null indication makes the back arrow
                // respond to taps without any ripple.
                androidx.compose.material3.Icon(
                    painter = painterResource(id = com.telmelio.ai.R.drawable.arrow_back),
                    contentDescription = "Back",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { navigationManager.popBackStack() },
                    tint = Color(0xFF1C1F25)
                )
                // This Box takes only the width left after the arrow, so the title is centred in
                // that remaining space rather than across the full row.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.material3.Text(
                        text = "Weekly Tasks",
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        color = Color(0xFF1C1F25)
                    )
                }
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(24.dp))
            
            // Branch order sets priority: loading wins over an error, and an error wins over data.
            // When none of the three holds, nothing is drawn below the header.
            when {
                uiState.isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = Color(0xFFE15CE6)
                        )
                    }
                }
                
                uiState.error != null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = uiState.error ?: "Unknown error",
                            color = Color(0xFF676C77),
                            textAlign = TextAlign.Center
                        )
                    }
                }
                
                uiState.taskListResponse != null -> {
                    // The branch condition has just seen the response as non-null, which is what
                    // the non-null assertion relies on.
                    val response = uiState.taskListResponse!!
                    
                    LazyColumn(
                        modifier = Modifier
                            .padding(horizontal = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // 周摘要卡片
                        item {
                            // Tapping the summary only opens the weekly guide modal; it does not
                            // navigate.
                            WeekSummaryCard(
                                response = response,
                                onClick = {
                                    showWeeklyTasksModal = true
                                }
                            )
                        }
                        
                        // 任务列表
                        items(response.tasks) { task ->
                            TaskCard(
                                task = task,
                                onClick = { selectedTask = it }
                            )
                        }
                    }
                }
            }
            }
        }

        // WeeklyTasks Guide Modal
        if (showWeeklyTasksModal) {
            // All three callbacks just clear the flag, so following updates or connecting Discord
            // closes the modal and does nothing else here.
            WeeklyTasksGuideModal(
                onDismiss = { showWeeklyTasksModal = false },
                onFollowUpdates = {
                    showWeeklyTasksModal = false
                },
                onConnectDiscord = {
                    showWeeklyTasksModal = false
                }
            )
        }

        // Task Detail Modal
        selectedTask?.let { task ->
            TaskDetailModal(
                task = task,
                onGoTaskClick = {
                    // Handle navigation to the linked URL
                    if (!task.linkUrl.isNullOrEmpty()) {
                        // Only a non-null, non-empty link is routed; the next step closes the
                        // modal in every case, including an empty link or a deep link that maps to
                        // no route.
                        handleDeepLinkNavigation(task.linkUrl, navigationManager, context)
                    }
                    selectedTask = null
                },
                onCheckAndClaimClick = {
                    // Check and claim the currently selected task
                    selectedTask?.let { current ->
                        viewModel.checkAndClaimTask(current.id) { completed ->
                            if (completed) {
                                // Task completed successfully
                                Toast.makeText(context, "${current.title} task completed!", Toast.LENGTH_SHORT).show()
                            } else {
                                // Task not completed
                                Toast.makeText(context, "${current.title} task not completed yet", Toast.LENGTH_SHORT).show()
                            }
                            // Clearing the selection inside the callback keeps the modal open
                            // until the ViewModel reports a result. The captured current item
                            // supplies the toast title, so for a task titled Share the user sees
                            // "Share task completed!" when the result is true.
                            selectedTask = null
                        }
                    }
                },
                onDismiss = { selectedTask = null }
            )
        }
    }
}

/**
 * 周摘要卡片
 */
@Composable
private fun WeekSummaryCard(
    response: TaskListResponse,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable so the ripple stays inside the rounded corners;
    // padding comes after clickable so the whole padded card is tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Transparent)
            .border(0.5.dp, Color(0xFF1C1F25), RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部行：左侧周信息 + 右侧徽章/箭头
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The week text column has a fixed 199dp width, so long week labels wrap inside it
            // instead of pushing the badge and arrow aside.
            Column(
                modifier = Modifier.width(199.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = response.weekNumber,
                    style = TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    color = Color(0xFF1C1F25)
                )
                Text(
                    text = response.weekPeriod,
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    color = Color(0xFF676C77)
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Transparent,
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE680FF))
                ) {
                    // The badge shows the counts exactly as the response supplies them, for
                    // example 3/10; they are not recomputed from the task list.
                    Text(
                        text = "${response.completedTask}/${response.totalTask}",
                        color = Color(0xFFE680FF),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp)
                    )
                }
                androidx.compose.material3.Icon(
                    painter = painterResource(id = com.telmelio.ai.R.drawable.arrow_next),
                    contentDescription = "Arrow",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF676C77)
                )
            }
        }
        
        // 中部文案
        if (response.completedTask == 0) {
            // With zero completed tasks a motivational prompt replaces the progress sentence; any
            // other count, including a negative one, takes the styled branch.
            Text(
                text = "Complete tasks to boost mining weight and earn more airdrop rewards!",
                style = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                ),
                color = Color(0xFF676C77),
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // 混合样式：说明文字深色，进度与积分高亮
            val annotated = buildAnnotatedString {
                withStyle(style = SpanStyle(color = Color(0xFF1C1F25))) { append("You have completed ") }
                withStyle(style = SpanStyle(color = Color(0xFFE15CE6))) { append("${response.completedTask}/${response.totalTask} ") }
                withStyle(style = SpanStyle(color = Color(0xFF1C1F25))) { append("tasks and earned") }
                // Unlike the counts, the score is computed locally from the task list. With
                // completed tasks worth 20 and 30 points and an incomplete one worth 50, the text
                // reads "You have completed 2/3 tasks and earned 50 Scores ".
                withStyle(style = SpanStyle(color = Color(0xFFE15CE6))) { append(" ${calculateTotalScore(response.tasks)} Scores ") }
            }
            Text(
                text = annotated,
                style = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * 任务项卡片
 */
@Composable
private fun TaskCard(
    task: TaskItem,
    onClick: (TaskItem) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .border(1.dp, Color(0xFFFFFFFF), RoundedCornerShape(16.dp))
            .clickable { onClick(task) }
            .padding(15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧：图标 + 标题 + 积分
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 任务图标
            val context = LocalContext.current
            // Coil loads the logo from task.logo with a crossfade; only an error painter is given,
            // so a failed load falls back to the pinailogo drawable.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(task.logo)
                    .crossfade(true)
                    .build(),
                contentDescription = task.title,
                modifier = Modifier
                    .size(45.dp)
                    .clip(RoundedCornerShape(12.dp)),
                error = androidx.compose.ui.res.painterResource(id = com.telmelio.ai.R.drawable.pinailogo),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
            
            // 标题和积分
            Column(
                verticalArrangement = if (task.points > 0) Arrangement.Top else Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = task.title,
                    style = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    color = Color(0xFF1C1F25)
                )
                
                // The score line appears only for positive points; a task with zero points shows
                // just its title.
                if (task.points > 0) {
                    Text(
                        text = "Score +${task.points}",
                        style = TextStyle(fontSize = 12.sp),
                        color = Color(0xFFE15CE6)
                    )
                }
            }
        }
        
        // 右侧：箭头图标或完成状态
        if (task.completed) {
            // A completed task shows the green check instead of the arrow, but the whole row stays
            // clickable and still opens the detail modal.
            Icon(
                painter = painterResource(id = com.telmelio.ai.R.drawable.green_check),
                contentDescription = "Completed",
                modifier = Modifier.size(25.dp),
                tint = Color(0xFF43C6A7)
            )
        } else {
            Icon(
                painter = painterResource(id = com.telmelio.ai.R.drawable.arrow_next),
                contentDescription = "Next",
                modifier = Modifier.size(25.dp),
                tint = Color(0xFF1C1F25)
            )
        }
    }
}

/**
 * Deep link navigation handler for task URLs
 */
private fun handleDeepLinkNavigation(url: String, navigationManager: NavigationManager, context: Context) {
    // The scheme test is a case-sensitive string prefix check; every other URL, including http and
    // https links, is handed to an external app.
    if (url.startsWith("pinaidemo://")) {
        // Extract route from URL and navigate using NavigationManager
        val route = extractRouteFromDeepLink(url)
        
        when {
            url.startsWith("pinaidemo://level1_") -> {
                // Level 1 tabs use navigateAndClearStack (no parent prefix)
                if (route != null) {
                    navigationManager.navigateAndClearStack(route)
                }
            }
            else -> {
                // 其他路由需要显式父路由以便Child路由注册
                val parentRoute = getParentRouteFromChildRoute(route)
                if (route != null && parentRoute != null) {
                    navigationManager.navigateWithParent(parentRoute, route)
                } else if (route != null) {
                    // Plain navigate is the fallback for a mapped route whose name has none of the
                    // recognised parent prefixes.
                    navigationManager.navigate(route)
                }
            }
        }
    } else {
        // Handle non-deep link URLs with browser/external app
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // startActivity throws ActivityNotFoundException when no installed app handles the intent;
        // only that exception is caught and turned into a toast.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app can open this link", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Extract route from deep link URL
 */
private fun extractRouteFromDeepLink(url: String): String? {
    return when {
        // Level 1 tabs (main navigation)
        url == "pinaidemo://level1_me" -> "me"
        url == "pinaidemo://level1_myai" -> "myai"
        url == "pinaidemo://level1_aiapp" -> "aiapp"
        url == "pinaidemo://level1_askai" -> "askai"
        url == "pinaidemo://level1_score" -> "myai"  // Redirect score to myai
        
        // Level 2 screens (only pinaidemo:// scheme supported)
        url == "pinaidemo://me_settings" -> "me_settings"
        url == "pinaidemo://me_mining" -> "me_mining"
        url == "pinaidemo://myai_evaluation_process" -> "myai_evaluation_process"
        url == "pinaidemo://me_task_list" -> "me_task_list"
        url == "pinaidemo://myai_evaluation_result_category" -> "myai_evaluation_result_category"
        url == "pinaidemo://myai_data_connector_list" -> "myai_data_connector_list"
        url == "pinaidemo://me_wallet_list" -> "me_wallet_list"
        url == "pinaidemo://me_refer" -> "me_refer"
        url == "pinaidemo://myai_evaluation_result_total" -> "myai_evaluation_result_total"
        
        else -> null
    }
}

/**
 * Map child routes to their parent route (for nested Level 2 screens)
 */
private fun getParentRouteFromChildRoute(childRoute: String?): String? {
    // Parents are chosen by route-name prefix, e.g. myai_evaluation_process maps to myai. A null
    // route makes each safe call yield null, which fails the == true test, so the result is null.
    return when {
        childRoute?.startsWith("me_") == true -> "me"
        childRoute?.startsWith("myai_") == true -> "myai"
        childRoute?.startsWith("data_") == true -> "data"
        else -> null  // Direct Level 1 tab routes don't need parent prefix
    }
}

/**
 * Calculate total score from completed tasks
 */
private fun calculateTotalScore(tasks: List<TaskItem>): Int {
    // Only completed tasks count, so tasks worth 10 (completed) and 40 (not completed) give 10; an
    // empty list gives 0.
    return tasks.filter { it.completed }.sumOf { it.points }
}
