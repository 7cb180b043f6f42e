/*
 * Renders a full-screen nickname editor: a top bar with back navigation, a centred title and a
 * Save action, above a single text field. The field's text lives in local Compose state seeded
 * from MeViewModel's current nickname. Each keystroke recomputes the length check and whether Save
 * is allowed. Save calls updateProfile. On success it shows a toast, asks the view model to
 * refresh the profile and pops back; on error it only shows the error text as a toast and stays on
 * the screen. Sizes and colors come mostly from the private NickUi object.
 */
package com.telmelio.ai.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PagePadding
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope

// ====== 数值集中管理（便于后续微调/复用）======
private object NickUi {
    // 顶部栏
    val TopBarHeight = 114.dp
    /**
     * The back button's size and start padding are applied together on the IconButton, so the 30
     * dp box begins 15 dp from the left edge.
     */
    val BackIconSize = 30.dp
    val BackIconStartPadding = 15.dp           // 左侧 15

    // 标题
    val TitleFontSize = 20.sp
    /**
     * The text field's style repeats this color as a literal instead of reading this constant, so
     * changing the title color leaves the input text unchanged.
     */
    val TitleColor = Color(0xFF1C1F25)

    // Save 按钮
    val SaveTextSize = 15.sp
    /**
     * The Save label switches between this and SaveEnabledColor using canSave, the same flag that
     * enables the button, so its look and clickability stay in step.
     */
    val SaveDisabledColor = Color(0xFFB0B0B0)
    val SaveEnabledColor = Color(0xFFFF7043)
    val SaveEndPadding = 15.dp

    // 输入区
    val InputHeight = 45.dp
    /**
     * Only the border reads this radius; the background shape repeats 12.dp as a literal, so
     * change both together or the fill and outline corners will no longer line up.
     */
    val InputCornerRadius = 12.dp
    val InputBorderWidth = 1.dp
    /**
     * Applied to InputFill through copy, so the field's white fill lets the bg_me image partly
     * show through.
     */
    val InputFillAlpha = 0.75f

    // 颜色（输入）
    val InputBorderNormal = Color.White
    /**
     * The field border switches to this color while the nickname is longer than 20 characters; the
     * error row's icon tint and text use the same value as literals.
     */
    val InputBorderError = Color(0xFFF15555)
    val InputFill = Color.White

    // 顶部安全区
    val TopBarTopPadding = PagePadding.top
}

@Composable
fun NicknameEditScreen(parentEntry: NavBackStackEntry) {
    // Track screen view
    TrackScreenView("Nickname_Edit_Screen")
    
    val scope = currentKoinScope()
    // remember keyed on the Koin scope resolves NavigationManager once and reuses it across
    // recompositions unless the scope changes.
    val nav = remember(scope) { scope.get<NavigationManager>() }
    // Passing parentEntry as the ViewModelStoreOwner gives this screen the MeViewModel instance
    // stored on the parent's back stack entry. That way the refreshProfile call after saving
    // updates the view model that entry holds, not a separate copy.
    val meVm: MeViewModel = koinViewModel(viewModelStoreOwner = parentEntry)
    // collectAsState recomposes the screen on each uiState emission; state.nickname is the saved
    // value that canSave compares against.
    val state by meVm.uiState.collectAsState()
    // Captured here because the Toast calls run later inside updateProfile's callbacks, outside
    // composition.
    val context = LocalContext.current

    // Local state for editing nickname
    var nickname by remember { mutableStateOf(state.nickname) }
    
    // 校验：超过 20 字视为错误
    val isInvalidLen = nickname.length > 20
    // Save is enabled only for text that is non-blank, at most 20 UTF-16 chars and different from
    // the saved nickname. For a saved name "Amy": typing "   " fails isNotBlank, "Amy" fails the
    // change check, 21 characters fail the length check, and "Amy2" enables Save.
    val canSave = nickname.isNotBlank() && !isInvalidLen && (nickname != state.nickname)

    // 背景与页面相同：bg_me + 主题底色
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Drawn first inside the Box so the Column below paints over it; FillBounds stretches the
        // image to the screen without keeping its aspect ratio.
        Image(
            painter = painterResource(R.drawable.bg_me),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize()
        )

        // The top bar, spacer and input section stack vertically in this Column over the
        // background.
        Column(modifier = Modifier.fillMaxSize()) {
            // —— Top bar —— //
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(NickUi.TopBarHeight)
                    .padding(top = NickUi.TopBarTopPadding)
            ) {
                // Back icon: x=15, w/h=30, vertically centered
                IconButton(
                    onClick = { nav.popBackStack() },
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = NickUi.BackIconStartPadding)
                        .size(NickUi.BackIconSize)
                ) {
                    // The icon is sized by its IconButton's 30 dp modifier rather than by its own.
                    Icon(
                        painter = painterResource(R.drawable.arrow_back),
                        contentDescription = null,
                    )
                }

                // Title
                Text(
                    text = "Nickname",
                    color = NickUi.TitleColor,
                    style = TextStyle(
                        fontSize = NickUi.TitleFontSize,
                        fontWeight = FontWeight.Medium
                    ),
                    modifier = Modifier.align(Alignment.Center)
                )

                // Save button: only takes action if there are changes
                TextButton(
                    onClick = {
                        meVm.updateProfile(
                            nickname = nickname,
                            onSuccess = {
                                Toast.makeText(context, "Nickname updated successfully", Toast.LENGTH_SHORT).show()
                                // Refresh profile data and navigate back
                                meVm.refreshProfile()
                                nav.popBackStack()
                            },
                            onError = { error ->
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                            }
                        )
                    },
                    enabled = canSave,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = NickUi.SaveEndPadding)
                ) {
                    // The button is anchored CenterEnd with 15 dp end padding, so End alignment
                    // keeps the label flush toward the right edge.
                    Text(
                        "Save",
                        fontSize = NickUi.SaveTextSize,
                        color = if (canSave) NickUi.SaveEnabledColor else NickUi.SaveDisabledColor,
                        textAlign = TextAlign.End,
                    )
                }
            }

            // A fixed 6 dp gap separates the top bar's bottom edge from the input section.
            Spacer(modifier = Modifier.height(6.dp))

            // —— 输入区 & 错误行 —— //
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // 无边框输入框：使用 BasicTextField，圆角 12，背景透明度 0.75
                BasicTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(NickUi.InputHeight)
                        .background(NickUi.InputFill.copy(alpha = NickUi.InputFillAlpha), RoundedCornerShape(12.dp))
                        .border(
                            width = NickUi.InputBorderWidth,
                            color = if (isInvalidLen) NickUi.InputBorderError else NickUi.InputBorderNormal,
                            shape = RoundedCornerShape(NickUi.InputCornerRadius)
                        )
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    textStyle = TextStyle(
                        fontSize = 16.sp,
                        lineHeight = 25.sp,
                        color = Color(0xFF1C1F25),
                        fontWeight = FontWeight.Medium
                    ),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(Color(0xFFE15CE6)),
                )

                // 错误提示：图标 + 文案
                if (isInvalidLen) {
                    // Composed only while isInvalidLen is true. When it appears, the parent
                    // Column's 10 dp spacing is added above it, and it disappears again once the
                    // text drops back to 20 characters or fewer.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // contentDescription "Error" gives screen readers a label, while the
                        // visible message comes from the Text beside it.
                        Icon(
                            painter = painterResource(R.drawable.ic_error),
                            contentDescription = "Error",
                            modifier = Modifier.size(24.dp),
                            tint = Color(0xFFF15555)
                        )
                        // The 20 in this message is written separately from the > 20 check above,
                        // so changing the limit means editing both.
                        Text(
                            text = "Limited to 20 characters",
                            color = Color(0xFFF15555),
                            style = TextStyle(
                                fontSize = 14.sp,
                                lineHeight = 24.sp
                            )
                        )
                    }
                }
            }
        }
    }
}
