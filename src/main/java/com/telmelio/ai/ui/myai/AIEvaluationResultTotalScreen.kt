/*
 * Renders the total-score result screen: a full-screen background, a logo, and a translucent card
 * whose only list item shows the score, a "Top N%" rank, an optional profile summary and two
 * buttons. The top-level composable reads the evaluation state and the MyAI state from
 * Koin-provided view models, counts the score and rank up from zero, and passes the animated
 * numbers to the content composable. The share button sends the raw, unanimated score and rank as
 * plain text through the system chooser, and the details button navigates by a route string.
 */
package com.telmelio.ai.ui.myai

import android.content.Context
import android.content.Intent

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.telmelio.ai.R
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.AIEvaluationState
import com.telmelio.ai.viewmodel.AIEvaluationViewModel
import com.telmelio.ai.viewmodel.MyAIViewModel

import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope

/** 评估结果屏幕主组件 */
@Composable
fun AIEvaluationResultTotalScreen(modifier: Modifier = Modifier) {
    // The screen name is passed to the tracker exactly as written, so any report keyed on it
    // depends on this spelling.
    TrackScreenView("Myai_EvaluatioResultTotal_Screen")
    
    // 通过 Koin 获取 ViewModel 实例
    val viewModel: AIEvaluationViewModel = koinViewModel()
    // Collecting the flow as Compose state makes every new evaluation state recompose the screen
    // and retarget both animations below.
    val uiState by viewModel.uiState.collectAsState()

    // 获取导航管理器
    val koinScope = currentKoinScope()
    // Keying remember on the Koin scope means the NavigationManager lookup runs again only when
    // the scope changes, not on every recomposition.
    val navigationManager = remember(koinScope) { koinScope.get<NavigationManager>() }
    // This view model is used only by the content composable, which reads its profile summary.
    val myAIViewModel: MyAIViewModel = koinViewModel()
    
    
    // Track if standard animation should start
    var shouldStartAnimation by remember { mutableStateOf(false) }
    
    // Smart animation trigger: Wait for composition to settle, then start animation
    LaunchedEffect(Unit) {
        // Ensure we start from 0
        shouldStartAnimation = false
        // Delay by one frame (approx 16ms) to ensure the 0 state is rendered first
        kotlinx.coroutines.delay(16)
        // The effect runs once on entering composition; because the targets below are 0 until this
        // flag flips, frames first show 0 and then animate upward rather than starting at the
        // final value.
        shouldStartAnimation = true
    }

    // 动画数值：仅在启动标志位为 true 后才由 0 变为目标值
    val animatedScore by animateFloatAsState(
        targetValue = if (shouldStartAnimation) uiState.score.toFloat() else 0f,
        animationSpec = tween(durationMillis = 1000),
        label = "score"
    )
    
    // Both values share the same 1000 ms tween, so with a rank of 12.5 the text climbs from "Top
    // 0.0%" to "Top 12.5%" in one second; a later state change animates from the current value to
    // the new one.
    val animatedRank by animateFloatAsState(
        targetValue = if (shouldStartAnimation) uiState.rank.toFloat() else 0f,
        animationSpec = tween(durationMillis = 1000),
        label = "rank"
    )

    // Box draws later children above earlier ones, so zIndex(1f) keeps the logo above the card
    // declared after it; the logo's 40 dp offset overlaps the card's 90 dp top, which is why the
    // list adds 50 dp of top padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),

    ) {
        // Background
        Image(
            painter = androidx.compose.ui.res.painterResource(R.drawable.bg_blue),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.FillBounds
        )

        // Logo at the top
        Logo(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 40.dp)
                .zIndex(1f)
        )

        // Main card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 90.dp, end = 15.dp, bottom = 15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.7f))
        ) {
            // A single-item LazyColumn lets the whole content scroll when it is taller than the
            // card.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(top = 50.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                item {
                // Animated numbers feed only the displayed text; uiState is passed too so the
                // share text can use the final values.
                AIEvaluationResultTotalScreenContent(uiState, animatedScore, animatedRank, myAIViewModel, navigationManager)}
            }
        }
    }
}

/** Share按钮组件 */
@Composable
fun ShareButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // Required sizes ignore the parent's constraints, and clip precedes background and clickable
    // so both the fill and the ripple follow the rounded corners.
    Row(
        modifier = modifier
            .requiredWidth(139.dp)
            .requiredHeight(43.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE680FF))
            .clickable { onClick() }
            .padding(start = 10.dp, top = 12.dp, end = 24.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description gives screen readers a label, since the icon carries no visible
        // text of its own.
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.share_button),
            contentDescription = "share",
            modifier = Modifier.requiredSize(19.dp),
            tint = androidx.compose.ui.graphics.Color.White
        )
        Text(
            text = "Share",
            color = Color.White,
            style = androidx.compose.ui.text.TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

/** 带分享功能的Share按钮组件 */
@Composable
fun ShareButtonWithAction(
    text: String,
    modifier: Modifier = Modifier,
    context: Context = LocalContext.current
) {
    // The lambda captures text and context from this call, so the shared message is whatever the
    // caller passed at the last recomposition.
    ShareButton(
        modifier = modifier,
        onClick = {
            // 创建分享意图
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                // ACTION_SEND with a text/plain type offers every app that accepts plain text;
                // createChooser with a null title shows the system's default chooser heading.
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // 显示分享选择器
            context.startActivity(Intent.createChooser(shareIntent, null))
        }
    )
}


/** Score Details按钮组件 */
@Composable
fun ScoreDetailButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // The border comes after clip and before padding, so it traces the outer 140 by 40 dp rounded
    // edge and the padding stays inside it.
    Row(
        modifier = modifier
            .requiredWidth(140.dp)
            .requiredHeight(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onClick() }
            .border(
                border = BorderStroke(1.dp, Color(0xFFFF80E5)),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label reuses the border colour so text and outline match.
        Text(
            text = "Score Details",
            color = Color(0xFFFF80E5),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = androidx.compose.ui.text.TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

/** 总分内容：分数、排名、分享与详情按钮 */
@Composable
fun AIEvaluationResultTotalScreenContent(
    uiState: AIEvaluationState,
    animatedScore: Float,
    animatedRank: Float,
    myAIViewModel: MyAIViewModel,
    navigationManager: NavigationManager
) {
    // Reading the collected state's value here still subscribes this composable, so a new profile
    // summary recomposes just this content.
    val profileSummary = myAIViewModel.uiState.collectAsState().value.profileSummary
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "My PIN Score", color = Color(0xFF1C1F25), fontSize = 20.sp, fontWeight = FontWeight.Medium)
        // toInt truncates, so an animated 87.6 shows as 87; the final frame equals the score's
        // target value.
        Text(text = "${animatedScore.toInt()}", color = Color(0xFFE15CE6), fontSize = 48.sp, fontWeight = FontWeight.SemiBold)
        // "%.1f" rounds to one decimal (3.14 shows as 3.1) and uses the default locale, so the
        // decimal separator follows the device settings.
        Text(text = "Top ${String.format("%.1f", animatedRank)}%", color = Color(0xFF676C77), fontSize = 16.sp)
        // An empty summary is skipped entirely rather than leaving a blank line in the column.
        if (profileSummary.isNotEmpty()) Text(text = profileSummary, color = Color(0xFF1C1F25))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The share text is built from uiState rather than the animated values, so sharing
            // mid-animation still sends the final score and rank.
            ShareButtonWithAction(text = "My PIN score is ${uiState.score}, top ${uiState.rank}%.")
            // The route string is passed to the navigation manager unchanged, so it must match the
            // destination's registered name exactly.
            ScoreDetailButton(onClick = { navigationManager.navigate("myai_score_detail") })
        }
    }
}
