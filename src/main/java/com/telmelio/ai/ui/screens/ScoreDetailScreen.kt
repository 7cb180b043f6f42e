/*
 * Renders a score details page with two cards: a radar chart of per-category scores with the
 * overall score out of 100, a two-column category list and View/Rerun actions, then a profile
 * summary with a copy action and a link to connect more data. The screen collects the view model's
 * UI state and passes its fields down to the cards, which redraw whenever a new state is emitted.
 * Loading is started once from a launched effect. The radar chart and the category list both read
 * the same category results in the same order, and each looks up optional logo URLs by category
 * name. isExpired decides whether the update time is still shown.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.ClipboardUtil
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.utils.trackButtonClick
import com.telmelio.ai.viewmodel.GodNodeRunStatus
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

// Score detail screen with the data score card and the profile card
@Composable
fun ScoreDetailScreen() {
    TrackScreenView("ScoreDetail")
    val navigationManager: NavigationManager = koinInject()
    val viewModel: com.telmelio.ai.viewmodel.MyAIViewModel = koinViewModel()
    // collectAsState without an initial value reads a StateFlow, so every new state the view model
    // emits recomposes this screen and both cards with fresh values.
    val uiState by viewModel.uiState.collectAsState()
    
    // Load AI info when screen is first displayed
    LaunchedEffect(Unit) {
        // With Unit as its key the effect runs once when the screen enters composition and not
        // again on recomposition. Leaving the screen and coming back starts it anew.
        viewModel.loadAIInfo()
    }
    
    PageScaffold(
        backgroundRes = R.drawable.bg_data,
        onBackClick = {
            // Navigate back to My AI screen
            navigationManager.navigateAndPopUp("myai", "myai")
        },
        title = "Score Details"
    ) {
        // The column scrolls because the radar chart alone can be up to 320dp tall and the profile
        // card follows it. A null status is passed on as canEvaluate false, which greys out and
        // blocks the Rerun action.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // My Data Score Detail Card
            DataScoreDetailCard(
                viewModel = viewModel,
                score = uiState.score,
                categoryResults = uiState.categoryResults,
                categoriesInfo = uiState.categoriesInfo,
                lastUpdated = uiState.lastUpdated,
                canEvaluate = uiState.status?.canEvaluate ?: false,
                uiState = uiState
            )

            // My Profile Summary Card
            ProfileCard(
                profileSummary = uiState.profileSummary,
                score = uiState.score
            )
        }
    }
}

/**
 * Draws the score card from the individual fields plus the whole UI state, from which it reads
 * only the run status that drives the Rerun box. The chart and the category columns both iterate
 * categoryResults, so chart vertices and listed items follow the same order. categoriesInfo is
 * keyed by category name, and a missing entry only means no logo.
 */
@Composable
fun DataScoreDetailCard(
    viewModel: com.telmelio.ai.viewmodel.MyAIViewModel,
    score: Int,
    categoryResults: List<com.telmelio.ai.viewmodel.CategoryResult>,
    categoriesInfo: Map<String, com.telmelio.ai.viewmodel.CategoryInfo>,
    lastUpdated: String,
    canEvaluate: Boolean,
    uiState: com.telmelio.ai.viewmodel.MyAIUiState
) {
    val navigationManager: NavigationManager = koinInject()
    
    // Card container
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF8F9FA)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Radar Chart Section
            RadarChart(
                data = categoryResults.map { it.score.toFloat() },
                labels = categoryResults.map { it.name },
                categoriesInfo = categoriesInfo,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF8F9FA))
            )

            // Score Text
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(
                        fontSize = 50.sp,
                        fontWeight = FontWeight.Bold
                    )) {
                        append("$score")
                    }
                    withStyle(SpanStyle(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal
                    )) {
                        append("/100")
                    }
                },
                color = Color(0xFF1C1F25),
                textAlign = TextAlign.Center
            )

            // Categories in 2 columns
            if (categoryResults.isNotEmpty()) {
                // The first column takes the larger half when the count is odd: 5 results give 2 +
                // 1 = 3, so three go left and two go right; 4 give 2 and 2; a single result fills
                // the left column and leaves the right one empty.
                val midPoint = (categoryResults.size / 2) + (categoryResults.size % 2)
                val firstColumn = categoryResults.take(midPoint)
                val secondColumn = categoryResults.drop(midPoint)
            
                // SpaceBetween pins the first column to the left edge and the second to the right,
                // whatever their widths.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // First column
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each item's logo comes from the info map by exact name. A null logo
                        // falls back to the bundled icon, which is tinted with getCategoryColor.
                        firstColumn.forEach { categoryResult ->
                            val categoryInfo = categoriesInfo[categoryResult.name]
                            CategoryItem(
                                logo = categoryInfo?.logo,
                                text = "${categoryResult.name}: ${categoryResult.score}",
                                color = getCategoryColor(categoryResult.name)
                            )
                        }
                    }

                    // Second column
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Same rendering as the left column, applied to the results after
                        // midPoint.
                        secondColumn.forEach { categoryResult ->
                            val categoryInfo = categoriesInfo[categoryResult.name]
                            CategoryItem(
                                logo = categoryInfo?.logo,
                                text = "${categoryResult.name}: ${categoryResult.score}",
                                color = getCategoryColor(categoryResult.name)
                            )
                        }
                    }
                }
            }

            // Action buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The click is recorded before navigating, and the route carries godnodeMode=view
                // as a query parameter for the evaluation process screen.
                Button(
                    onClick = { 
                        trackButtonClick("view_button", "ScoreDetail")
                        navigationManager.navigate("myai_evaluation_process?godnodeMode=view")
                    },
                    modifier = Modifier
                        .width(135.dp)
                        .height(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White
                    ),
                    border = BorderStroke(1.dp, Color(0xFFE15CE6))
                ) {
                    Text(
                        text = "View",
                        color = Color(0xFFCC280C),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // RUNNING is checked first, so a running job shows its translucent fill even when
                // canEvaluate is true. Two equal stops make a solid fill from a gradient brush,
                // which keeps all three cases the same Brush type for background().
                val buttonBackgroundColor = when {
                    uiState.godNodeRunStatus == GodNodeRunStatus.RUNNING -> {
                        Brush.linearGradient(
                            colors = listOf(Color(0xFF43C6A7).copy(alpha = 0.7f), Color(0xFF43C6A7).copy(alpha = 0.7f))
                        )
                    }
                    canEvaluate -> {
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF70A8EB),
                                Color(0xFFB38EFF),
                                Color(0xFFE356C5),
                                Color(0xFFE764B5),
                                Color(0xFFF08492),
                                Color(0xFFF9CE58)
                            )
                        )
                    }
                    else -> {
                        Brush.linearGradient(
                            colors = listOf(Color(0xFFCACFDB), Color(0xFFCACFDB))
                        )
                    }
                }
                
                val isExpired = isExpired(lastUpdated)
                // Only the RUNNING status changes the label; an expired score and a current one
                // both read Rerun.
                val buttonText = when {
                    uiState.godNodeRunStatus == GodNodeRunStatus.RUNNING -> {
                        "Running..."
                    }
                    isExpired -> {
                        "Rerun"
                    }
                    else -> {
                        "Rerun"
                    }
                }
                
                // A Box with clickable stands in for a button so it can take a gradient
                // background. It is disabled while the status is RUNNING, so taps during a run do
                // nothing, not even tracking.
                Box(
                    modifier = Modifier
                        .width(135.dp)
                        .height(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            brush = buttonBackgroundColor
                        )
                        .clickable(
                            enabled = uiState.godNodeRunStatus != GodNodeRunStatus.RUNNING,
                            onClick = {
                                trackButtonClick("rerun_button", "ScoreDetail")
                                if (canEvaluate && viewModel.checkIfModelInstalled()) {
                                    // Because of the && short-circuit, checkIfModelInstalled is
                                    // only called when canEvaluate is true, and fetchQuestions
                                    // only when both hold. The click is tracked in every enabled
                                    // case, even when nothing is fetched.
                                    viewModel.fetchQuestions()
                                }
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = buttonText,
                        color = when {
                            // White text sits on the translucent running fill and on the
                            // multicolour gradient; the grey text pairs with the grey fill of the
                            // non-evaluable case.
                            uiState.godNodeRunStatus == GodNodeRunStatus.RUNNING -> {
                                Color.White
                            }
                            canEvaluate -> {
                                Color.White
                            }
                            else -> {
                                Color(0xFF959AA3)
                            }
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Last updated info
            if (lastUpdated.isNotEmpty() && !isExpired(lastUpdated)) {
                // An empty value hides the line, and so does a score older than seven days. Text
                // that isExpired cannot parse counts as not expired, so it is shown unchanged
                // after the word Updated.
                Text(
                    text = "Updated $lastUpdated",
                    color = Color(0xFF676C77),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Draws one row of the category list. color tints only the fallback icon; a logo URL is loaded
 * with Coil's AsyncImage and drawn untinted at the same 18dp size.
 */
@Composable
fun CategoryItem(
    logo: String?,
    text: String,
    color: Color
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Use category logo if available, otherwise use default icon
        if (logo != null) {
            AsyncImage(
                model = logo,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.personal_data_1),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = color
            )
        }

        // The label colour is fixed; the category colour reaches only the fallback icon.
        Text(
            text = text,
            color = Color(0xFF1C1F25),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Shows the profile summary, or a fixed prompt when it is empty, with a copy action. Below a
 * divider it shows the score and a fixed recommendation paragraph.
 */
@Composable
fun ProfileCard(
    profileSummary: String,
    score: Int
) {
    val navigationManager: NavigationManager = koinInject()
    // The context is captured during composition because the clipboard helper needs it inside the
    // click lambda, where composition locals cannot be read.
    val context = LocalContext.current
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF8F9FA)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Fall back to a default message when the summary is empty
        val displayProfileSummary = profileSummary.ifEmpty { 
            "Hi, please connect more data to get a more accurate profile summary." 
        }
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // My Profile Summary Section
            Image(
                painter = painterResource(R.drawable.profile_summary),
                contentDescription = "User Avatar",
                modifier = Modifier.size(40.dp),
                contentScale = ContentScale.Crop
            )

            Text(
                text = "My Profile Summary",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF1C1F25),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                text = displayProfileSummary,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF1C1F25),
                fontSize = 14.sp,
                lineHeight = 22.sp
            )

            // Copy button right below text content
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The copy action uses displayProfileSummary, so with an empty summary the
                // fallback prompt is what lands on the clipboard. The text is prefixed with a
                // heading and a blank line, and the helper gets a toast message to show.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Copy button
                    IconButton(
                        onClick = { 
                            ClipboardUtil.copyToClipboard(
                                context = context,
                                text = "My Profile Summary:\n\n$displayProfileSummary",
                                toastMessage = "Profile summary copied to clipboard"
                            )
                        },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.button_copy),
                            contentDescription = "Copy profile summary",
                            tint = Color.Unspecified,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }

            // Horizontal divider
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 0.5.dp,
                color = Color(0xFFEDBEE3)
            )

            // Score Summary Section
            Image(
                painter = painterResource(R.drawable.score_summary),
                contentDescription = "User Avatar",
                modifier = Modifier.size(40.dp),
                contentScale = ContentScale.Crop
            )

            // The same score as in the data card, shown as plain text out of 100.
            Text(
                text = "Score: $score/100",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF1C1F25),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // This paragraph is fixed text and does not change with the score or the category
            // results.
            Text(
                text = "Your data coverage is moderate.\n\nTo improve your score and unlock more intelligent support, we recommend completing your family and health data next.",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF1C1F25),
                fontSize = 14.sp,
                lineHeight = 22.sp
            )

            // Action buttons - Connect More Data button on separate row
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Tracks the click, then navigates to the data connector list route.
                Button(
                    onClick = { 
                        trackButtonClick("connect_more_data_button", "ScoreDetail")
                        navigationManager.navigate("myai_data_connector_list")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE15CE6)
                    )
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_arrow_next),
                            contentDescription = "User Avatar",
                            modifier = Modifier.size(16.dp),
                            contentScale = ContentScale.Crop
                        )
                        
                        Text(
                            text = "Connect More Data",
                            color = Color(0xFFCC280C),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a polar chart in a square Box. data and labels are index-aligned and must have the same
 * length, since vertex angles come from labels.size; values are on a 0 to 100 scale. Labels and
 * optional logos are laid out as composables on top of the Canvas.
 */
@Composable
fun RadarChart(
    data: List<Float>,
    labels: List<String>,
    categoriesInfo: Map<String, com.telmelio.ai.viewmodel.CategoryInfo>,
    modifier: Modifier = Modifier
) {
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    // The chart takes 85% of the screen width up to 320dp: a 360dp screen gives 306dp, while a
    // 411dp screen gives 349.35dp, which is capped to 320dp.
    val containerSize = minOf(screenWidth * 0.85f, 320.dp)
    val radius = containerSize / 2
    // Labels sit at 85% of the half-size, while the canvas rings reach only 75% of it. At 306dp
    // the labels are about 130dp from the centre and the outer ring about 115dp, so labels fall
    // outside the outermost ring.
    val labelRadius = radius * 0.85f
    
    Box(
        modifier = modifier.size(containerSize),
        contentAlignment = Alignment.Center
    ) {
        // Canvas for chart rendering
        androidx.compose.foundation.Canvas(
            modifier = androidx.compose.ui.Modifier.fillMaxSize()
        ) {
            val center = androidx.compose.ui.geometry.Offset(size.width / 2, size.height / 2)
            // Works in pixels of the actual canvas, which fills the Box, so it matches
            // containerSize. The 0.75 factor leaves the outer quarter free for the labels.
            val canvasRadius = minOf(size.width, size.height) / 2 * 0.75f
            
            // Draw background circles (5 levels)
            for (i in 1..5) {
                // Ring i lies at i/5 of the radius, and values are divided by 100, so each ring
                // marks a step of 20 points: ring 3 is a score of 60.
                val circleRadius = canvasRadius * i / 5
                drawCircle(
                    color = androidx.compose.ui.graphics.Color.Gray.copy(alpha = 0.3f),
                    radius = circleRadius,
                    center = center,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx())
                )
            }
            
            // Draw grid lines
            val angleStep = 2 * Math.PI / labels.size
            // One spoke per label, spaced 2π / labels.size apart. With 4 labels the step is π/2,
            // so the spokes point up, right, down and left, going clockwise on screen.
            for (i in labels.indices) {
                // Subtracting π/2 puts index 0 at the top: cos gives 0 and sin gives -1, and
                // canvas y grows downward, so the point lies straight above the centre.
                val angle = i * angleStep - Math.PI / 2 // Start from top
                val startX = center.x
                val startY = center.y
                val endX = center.x + canvasRadius * Math.cos(angle).toFloat()
                val endY = center.y + canvasRadius * Math.sin(angle).toFloat()
                
                drawLine(
                    color = androidx.compose.ui.graphics.Color.Gray.copy(alpha = 0.3f),
                    start = androidx.compose.ui.geometry.Offset(startX, startY),
                    end = androidx.compose.ui.geometry.Offset(endX, endY),
                    strokeWidth = 1.dp.toPx()
                )
            }
            
            // Draw data points and connect them
            val path = androidx.compose.ui.graphics.Path()
            var isFirstPoint = true
            
            // Uses the same angleStep as the spokes, so data[i] lands on label i's spoke only
            // while both lists have the same size.
            for (i in data.indices) {
                val angle = i * angleStep - Math.PI / 2 // Start from top
                // A score of 50 lands halfway along its spoke and 100 on the outer ring. The value
                // is not clamped, so anything above 100 plots beyond the outer ring.
                val value = data[i] / 100f // Normalize to 0-1
                val pointX = center.x + canvasRadius * value * Math.cos(angle).toFloat()
                val pointY = center.y + canvasRadius * value * Math.sin(angle).toFloat()
                
                // The first vertex starts the subpath and every later one extends it; close() at
                // the end joins the last vertex back to the first to complete the polygon.
                if (isFirstPoint) {
                    path.moveTo(pointX, pointY)
                    isFirstPoint = false
                } else {
                    path.lineTo(pointX, pointY)
                }
            }
            path.close()
            
            // Fill the radar area
            drawPath(
                path = path,
                color = androidx.compose.ui.graphics.Color(0xFFE15CE6).copy(alpha = 0.3f)
            )
            
            // Stroke the radar outline
            drawPath(
                path = path,
                color = androidx.compose.ui.graphics.Color(0xFFE15CE6),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx())
            )
            
            // Draw data points
            for (i in data.indices) {
                // Recomputes the same vertex positions and draws the dots after the fill and the
                // outline, so they render on top of both.
                val angle = i * angleStep - Math.PI / 2 // Start from top
                val value = data[i] / 100f // Normalize to 0-1
                val pointX = center.x + canvasRadius * value * Math.cos(angle).toFloat()
                val pointY = center.y + canvasRadius * value * Math.sin(angle).toFloat()
                
                drawCircle(
                    color = androidx.compose.ui.graphics.Color(0xFFE15CE6),
                    radius = 4.dp.toPx(),
                    center = androidx.compose.ui.geometry.Offset(pointX, pointY)
                )
            }
        }
        
        // Position labels manually with larger radius and vertical layout
        for (i in labels.indices) {
            // Uses the same angle formula as the spokes, so each label lines up with its spoke at
            // labelRadius.
            val angle = i * (2 * Math.PI / labels.size) - Math.PI / 2 // Start from top
            // The offsets are relative to the centred position from the Box's content alignment,
            // so (0, -labelRadius) puts the first label straight above the chart centre.
            val labelX = labelRadius * Math.cos(angle).toFloat()
            val labelY = labelRadius * Math.sin(angle).toFloat()
            
            val categoryName = labels[i]
            
            Box(
                modifier = Modifier
                    .offset(x = labelX, y = labelY)
                    .wrapContentSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Try to use category logo, fallback to text only
                    val categoryInfo = categoriesInfo[categoryName]
                    val logoUrl = categoryInfo?.logo
                    
                    // The spacer is only added under a logo, so text-only labels stay centred on
                    // their anchor without an empty gap.
                    if (logoUrl != null) {
                        AsyncImage(
                            model = logoUrl,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(modifier = Modifier.height(1.dp))
                    }
                    
                    // At 7sp with at most two lines, long category names wrap once and are then
                    // cut off, keeping labels small enough to sit around the chart.
                    Text(
                        text = categoryName,
                        color = Color(0xFF1C1F25),
                        fontSize = 7.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 9.sp,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

// Helper functions
fun getCategoryColor(categoryName: String): Color {
    // Matching is exact and case-sensitive. Web3 and Finance map to the same colour, and any other
    // name gets the dark default, which is also the list's text colour.
    return when (categoryName) {
        "Social" -> Color(0xFF1DA1F2)
        "Daily Life" -> Color(0xFFFF9500)
        "AI Chat" -> Color(0xFF5856D6)
        "Shopping" -> Color(0xFFFF2D92)
        "Web3" -> Color(0xFF007AFF)
        "Finance" -> Color(0xFF007AFF)
        "Productivity" -> Color(0xFF34C759)
        else -> Color(0xFF1C1F25)
    }
}

/**
 * A score last updated more than seven days ago counts as expired. lastUpdated is an ISO-8601
 * instant or a "yyyy-MM-dd HH:mm:ss" local time; text in any other form is shown as it is, so it
 * never counts as expired.
 */
fun isExpired(lastUpdated: String): Boolean {
    // Instant.parse accepts only UTC-based ISO text such as a value ending in Z. If it fails, the
    // local pattern is tried and read in the device's default zone. If both fail, getOrNull yields
    // null and the function returns false.
    val updated = runCatching { java.time.Instant.parse(lastUpdated) }.recoverCatching {
        java.time.LocalDateTime.parse(lastUpdated, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .atZone(java.time.ZoneId.systemDefault()).toInstant()
    }.getOrNull() ?: return false
    // The cutoff is now minus seven days and isBefore is strict: a score updated eight days ago
    // returns true, one updated six days ago returns false.
    return updated.isBefore(java.time.Instant.now().minus(java.time.Duration.ofDays(7)))
}
