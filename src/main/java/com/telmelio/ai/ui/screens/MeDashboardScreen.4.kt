package com.telmelio.ai.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import kotlinx.coroutines.delay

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
    
    // Keyed on both value and animate, so a change to either restarts the count-up, and an
    // unchanged value on recomposition does not.
    LaunchedEffect(value, animate) {
        // Resetting to false sets the target back to 0f. During the 300ms pause the shown number
        // starts falling toward 0, then turns and climbs to the new value instead of jumping.
        startAnimation = false
        delay(300) // 延迟300ms再开始动画
        startAnimation = true
    }
    
    // startAnimation begins false, so on first composition the number starts at 0f. It reaches
    // value about 1300ms later: the 300ms pause plus the 1000ms tween.
    val currentValue by animateFloatAsState(
        targetValue = if (startAnimation) value else 0f,
        animationSpec = tween(
            durationMillis = 1000,
            delayMillis = 0,
            easing = FastOutSlowInEasing
        ),
        label = "value animation"
    )
    
    // The caller's modifier comes first, and the fixed 90dp height and shadow are added after it.
    // The clickable goes last, so taps cover the whole card.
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
                    // Click handling and its ripple are attached only when a handler is given.
                    Modifier.clickable { onClick() }
                } else {
                    // With no handler the card gets no click semantics and ignores taps.
                    Modifier
                }
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFFFFFFF).copy(alpha = 0.75f)
        ),
        border = BorderStroke(1.dp, Color(0xFFFAFAFA).copy(alpha = 0.45f))
    ) {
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
                    // If parseColorString returns null, the subtitle uses the same colour as the
                    // title. This also happens when subtitleColor is null.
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
                // formatNumber gets every in-between frame value, not just the final one, so it
                // must handle any float from 0 up to value.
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
                
                // An empty unit draws no Text, so the 8dp spacing is not added after the number.
                if (unit.isNotEmpty()) {
                    // The line height follows the font size, for example 16sp becomes 19.2sp and
                    // 20sp becomes 24sp.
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

            // The change text is never parsed. It always shows in green with the rise arrow,
            // whatever its sign.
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
