/*
 * Draws a static staking page that shows a coin icon, "Coming Soon" headings, three bulleted info
 * sections and a grey Connect Wallet row near the top, all over a full-screen background image.
 * StakeScreen gets its view model and NavigationManager from Koin, and it reads only the isLoading
 * flag from the collected state. Each section goes through StakeInfoSection, which draws a
 * SectionTitle and then one BulletPoint per entry. When a section is given styled AnnotatedString
 * lines, it uses them in place of its plain text-and-color pairs.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

@Composable
fun StakeScreen(modifier: Modifier = Modifier) {
    // Passes the fixed name "Stake_Screen" to TrackScreenView before any layout is built.
    TrackScreenView(screenName = "Stake_Screen")
    val viewModel = koinViewModel<StakeViewModel>()
    // Because collectAsState is called without an initial value, uiState must be a StateFlow, and
    // each new value recomposes this screen.
    val uiState by viewModel.uiState.collectAsState()
    // Provides the object whose showAppKit call is handed to the wallet button below.
    val navigationManager: NavigationManager = koinInject()

    MaterialTheme {
        // The caller's modifier is not applied to this outer Box. It goes only to the content
        // Column, so callers can change that Column's layout but not the full-screen background.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {

            // Comes first among the Box children, so it draws beneath everything else. FillBounds
            // stretches it to the screen's width and height without keeping its aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.bg_data),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // The two padding calls add up, giving 40dp on each side and 150dp from the top. That
            // leaves room above for the wallet row, which sits between 20dp and 70dp.
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(horizontal = 40.dp)
                    .padding(top = 150.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp,Alignment.Top),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.stake_coin),
                    contentDescription = "Stake Icon",
                    modifier = Modifier.size(70.dp)
                )

                Text(text = "Stake", color = Color(0xFF1C1F25), style = TextStyle(fontSize = 30.sp,fontWeight = FontWeight.SemiBold))
                Text(text = "Coming Soon", color = Color(0xFF1C1F25), style = TextStyle(fontSize = 20.sp,fontWeight = FontWeight.Bold))
                // Left-aligns the sections inside a column that is otherwise centered. Each
                // section is 24dp from the next, and the block starts 8dp below "Coming Soon".
                Column(
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    // Eligibility
                    StakeInfoSection(
                        title = "Eligibility:",
                        items = emptyList(),
                        annotatedItems = listOf(
                            buildAnnotatedString {
                                // Every span sets its own color because BulletPoint gives the
                                // annotated Text no color of its own.
                                withStyle(style = SpanStyle(color = Color(0xFF4F5865))) {
                                    append("Users must hold a minimum amount of PIN tokens to participate in staking.")
                                }
                            },
                            buildAnnotatedString {
                                withStyle(style = SpanStyle(color = Color(0xFF4F5865))) {
                                    append("Ensure your ")
                                }
                                // Only the word "wallet" is colored differently; the spans before
                                // and after it keep the body color.
                                withStyle(style = SpanStyle(color = Color(0xFFE15CE6))) {
                                    append("wallet")
                                }
                                withStyle(style = SpanStyle(color = Color(0xFF4F5865))) {
                                    append(" is compatible")
                                }
                            }
                        )
                    )

                    // Lock-In Period
                    StakeInfoSection(
                        title = "Lock-In Period:",
                        items = listOf(
                            "Tokens need to be locked for a specific duration during staking." to Color(0xFF4F5865)
                        )
                    )

                    // Reward Distribution
                    StakeInfoSection(
                        title = "Reward Distribution:",
                        items = listOf(
                            "Staking rewards will be distributed periodically (e.g., daily, weekly, monthly) based on the staking terms." to Color(0xFF4F5865)
                        )
                    )
                }
            }

            // Declared after the Column, so it draws on top of it within the shared Box. Its 20dp
            // top padding keeps it separate from the content, which starts at 150dp.
            Box(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.TopStart) {
                // The lambda and the loading flag are passed in here; the button's own body
                // decides what it does with them.
                ConnectWalletButton(
                    onClick = { navigationManager.showAppKit() },
                    isLoading = uiState.isLoading,


                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = Color(0xFF1C1F25),
        style = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    )
}

/**
 * Used only through StakeInfoSection. When annotatedText is non-null, the text argument is
 * ignored, which is why annotated callers pass an empty string.
 */
@Composable
private fun BulletPoint(
    text: String,
    textColor: Color = Color(0xFF4F5865),
    modifier: Modifier = Modifier,
    annotatedText: AnnotatedString? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The bullet always uses textColor, even for annotated lines, so it stays the default body
        // color no matter what the spans set.
        Text(
            text = "\u2022",
            modifier = Modifier.padding(end = 8.dp),
            color = textColor,
            style = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        )
        // Gives no color here, so text outside any span would use the surrounding content color.
        // Both branches share the same 24sp line height, so wrapped lines line up the same way.
        if (annotatedText != null) {
            Text(
                text = annotatedText,
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp
                )
            )
        } else {
            Text(
                text = text,
                color = textColor,
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp
                )
            )
        }
    }
}

@Composable
private fun StakeInfoSection(
    title: String,
    items: List<Pair<String, Color>>,
    modifier: Modifier = Modifier,
    annotatedItems: List<AnnotatedString>? = null
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        SectionTitle(text = title)

        // A non-null annotatedItems takes priority, and items is then ignored; this is why the
        // Eligibility section can pass an empty items list. A non-null but empty annotatedItems
        // list leaves the title by itself.
        if (annotatedItems != null) {
            annotatedItems.forEach { annotatedText ->
                BulletPoint(text = "", annotatedText = annotatedText)
            }
        } else {
            // Destructures each pair into text and color, so every plain line can have its own
            // color.
            items.forEach { (text, color) ->
                BulletPoint(text = text, textColor = color)
            }
        }
    }
}

@Composable
private fun ConnectWalletButton(
    onClick: () -> Unit,
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    // The clip comes before background, so the grey fill gets the rounded corners; in the other
    // order, the fill would draw square. A 50dp height with 14dp of vertical padding leaves 22dp
    // for the text row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFCCCCCC))
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp,Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Connect Wallet",
            color = Color(0xFF666666),
            style = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

/**
 * Renders the full StakeScreen, including its Koin lookups for the view model and the navigation
 * manager.
 */
@Preview
@Composable
private fun StakeScreenPreview() {
    StakeScreen()
}
