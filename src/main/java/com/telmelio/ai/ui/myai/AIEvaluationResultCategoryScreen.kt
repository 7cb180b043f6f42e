/*
 * Shows an evaluation results screen: a full-screen background image, a circular logo overlapping
 * the top of a translucent card, and a scrolling list inside the card. The list holds a header,
 * one animated progress bar per category and a footer button. The main screen composable gets its
 * navigation manager and view models from Koin and collects the evaluation view model's UI state.
 * It reloads results each time the screen enters composition. A flag set after a short delay makes
 * every bar animate from zero up to its score, and the footer button navigates to the total score
 * route.
 */
package com.telmelio.ai.ui.myai

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.viewmodel.AIEvaluationState
import androidx.compose.ui.zIndex
import com.telmelio.ai.R
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.AIEvaluationViewModel
import com.telmelio.ai.viewmodel.MyAIViewModel
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Draws the pink circle drawable clipped to a circle, with requiredSize holding it at 100 dp even
 * when the caller's constraints would make it smaller or larger.
 */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .requiredSize(100.dp)
            .clip(RoundedCornerShape(100.dp)),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.myai_pink_cicle),
            contentDescription = "image",
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(100.dp)),
        )
    }
}

@Composable
fun AIEvaluationResultCategoryScreen(
    modifier: Modifier = Modifier,
) {
    // Reports this screen name through TrackScreenView each time the screen is composed; the name
    // string is passed exactly as written.
    com.telmelio.ai.utils.TrackScreenView("Myai_EvaluatioResultCategory_Screen")

    val navigationManager: NavigationManager = koinInject()
    val viewModel: AIEvaluationViewModel = koinViewModel()
    val myAIViewModel: MyAIViewModel = koinViewModel()
    // collectAsState recomposes the screen whenever uiState emits, so the header and the category
    // list follow freshly loaded results.
    val uiState by viewModel.uiState.collectAsState()
    
    // remember keeps the flag across recompositions; it starts false so every bar first composes
    // at zero.
    var shouldStartAnimation by remember { mutableStateOf(false) }
    
    // Keyed on Unit, so this runs once per entry into composition and not on later recompositions.
    LaunchedEffect(Unit) {
        // Always reload data when screen is opened
        viewModel.loadEvaluationResults()
        // Resetting to false and then waiting about one 60 Hz frame lets the bars draw at zero
        // first, so that setting true afterwards gives animateFloatAsState a target change to
        // animate.
        shouldStartAnimation = false
        delay(16)
        shouldStartAnimation = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.bg_blue),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // zIndex(1f) draws the logo above the card declared after it. With a 40 dp offset and 100
        // dp size, the logo spans y 40 to 140 and overlaps the card, which starts at 90 dp. The
        // list's 50 dp top padding then starts the content at 140, just below the logo.
        Logo(
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopCenter)
                .offset(y = 40.dp)
                .zIndex(1f)
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 90.dp, end = 15.dp, bottom = 15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White.copy(alpha = 0.7f)
            )
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(top = 50.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                item {
                    ResultsHeader(uiState = uiState)
                }

                // Each row keeps its own animation state; the score is read as a percent, so a
                // score of 75 animates from 0f to 75f once shouldStartAnimation turns true.
                itemsIndexed(uiState.categoryResults) { index, categoryResult ->
                    val animatedProgress by animateFloatAsState(
                        targetValue = if (shouldStartAnimation) categoryResult.score.toFloat() else 0f
                    )
                    CategoryProgressBar(
                        title = categoryResult.name,
                        progress = animatedProgress,
                        index = index
                    )
                }

                item {
                    ResultsFooter(navigationManager = navigationManager)
                }
            }
        }
    }
}

/**
 * Stacks a full-width track and a fill in one Box, with the fill width set to progress / 100 of
 * the track. For example, 75f fills three quarters of the track and is labelled 75%.
 */
@Composable
private fun CategoryProgressBar(title: String, progress: Float, index: Int) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        Text(
            text = title,
            style = TextStyle(
                color = Color(0xFF1C1F25),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        )
        Spacer(modifier = Modifier.height(8.dp))
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the bar all Row width left after the percent label, so the track
            // narrows slightly as the label grows from one digit to three.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.weight(1f)
                    .height(10.dp),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // Track (Background)
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(RoundedCornerShape(80.dp))
                        .background(Color(0xFFF784FF).copy(alpha = 0.5f))
                )
                
                // Fill (Progress)
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxWidth(progress / 100f) // Scale width based on progress percent
                        .height(10.dp)
                        .clip(RoundedCornerShape(80.dp))
                        .background(Color(0xFFE15CE6))
                )
            }
            
            // toInt truncates, so mid-animation values such as 74.6f show as 74%.
            Text(
                text = "${progress.toInt()}%",
                style = TextStyle(
                    color = Color(0xFF1C1F25),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            )
        }
    }
}

/**
 * Shows the title and overall score, and adds the update line only when lastUpdated is non-empty,
 * so an empty string leaves no blank row.
 */
@Composable
fun ResultsHeader(uiState: AIEvaluationState) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
        Text(text = "Evaluation Results", style = TextStyle(color = Color(0xFF1C1F25), fontSize = 22.sp, fontWeight = FontWeight.SemiBold))
        Text(text = "Score ${uiState.score}", style = TextStyle(color = Color(0xFFE15CE6), fontSize = 18.sp))
        if (uiState.lastUpdated.isNotEmpty()) Text(text = "Updated ${uiState.lastUpdated}", color = Color(0xFF676C77))
    }
}

/**
 * Passes the total score route string to navigationManager.navigate; the route must match a
 * destination registered elsewhere or the navigation will not resolve.
 */
@Composable
fun ResultsFooter(navigationManager: NavigationManager) {
    androidx.compose.material3.Button(
        onClick = { navigationManager.navigate("myai_evaluation_result_total") },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("See My Total Score")
    }
}
