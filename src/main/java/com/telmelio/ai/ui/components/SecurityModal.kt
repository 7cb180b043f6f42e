/*
 * Shows a full-screen dialog whose bottom card lists how user data is handled, offers a "don't
 * remind me again" checkbox, an "I Understand" button and a privacy-policy link. The checkbox
 * value lives in local Compose state and is handed to the caller through onDismiss, either from
 * the button or from a dialog dismiss request. Tapping the link sets a second flag that draws an
 * in-app browser over the card inside the same dialog window. While that flag is set, dismiss
 * requests are dropped, and the browser's close callback clears it.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import com.telmelio.ai.R
import com.telmelio.ai.utils.InAppBrowserUtil

/**
 * Nothing in this function hides the dialog: onDismiss receives the checkbox value, and the caller
 * must stop composing SecurityModal to close it. A caller that ignores the call leaves the dialog
 * on screen.
 */
@Composable
fun SecurityModal(onDismiss: (Boolean) -> Unit) {
    // Held with remember, so it survives recomposition but resets to false each time the modal
    // enters composition. It is not kept across configuration changes, because remember state is
    // not saved.
    var dontRemindAgain by remember { mutableStateOf(false) }
    // When true, the browser overlay is drawn and dialog dismiss requests are ignored. It goes
    // back to false only through the browser's close callback.
    var showInAppBrowser by remember { mutableStateOf(false) }

    // The same URL feeds both the link annotation and the browser overlay. Changing it here
    // updates both.
    val privacyPolicyUrl = "https://web.app-vendor.example/app/privacy-policy?theme=light"

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // usePlatformDefaultWidth = false removes the platform's default dialog width limit. This
        // lets the scrim fill the window and the card span the full width.
        Dialog(
            onDismissRequest = {
                // Dismiss requests are ignored while the in-app browser is open
                if (!showInAppBrowser) {
                    // Back presses and dismiss requests report the current checkbox value, the
                    // same as pressing the button. A dismissed modal therefore still honours
                    // "don't remind me again".
                    onDismiss(dontRemindAgain)
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false
            )
        ) {
            // The dark scrim at 70% alpha covers the dialog window. BottomCenter alignment pins
            // the card to the bottom edge like a sheet.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF1C1F25).copy(alpha = 0.7f)),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The empty clickable makes the card consume taps without acting on them. Only the
                // top corners are rounded because the bottom edge meets the screen edge.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .clickable { }
                        .then(Modifier),
                    shape = RoundedCornerShape(topStart = 10f.dp, topEnd = 10f.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 35.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.shield),
                            contentDescription = "Shield",
                            modifier = Modifier.size(100.dp)
                        )

                        Spacer(Modifier.height(30.dp))

                        Text(
                            text = "Safe and Secure Experience",
                            color = Color(0xFF1C1F25),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(20.dp))

                        // The continuation lines start at column zero and there is no trimIndent,
                        // so the text contains newlines but no leading spaces. Indenting these
                        // lines would put the spaces into the displayed list.
                        Text(
                            text = """1. Your data is only used with your permission.
2. You can review and adjust your permissions anytime.
3. We routinely update our security practices to safeguard your privacy.""",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            color = Color(0xFF1C1F25),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Start,
                            lineHeight = 23.sp
                        )

                        Spacer(Modifier.height(30.dp))

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the checkbox toggles the value; the label Text beside it has no
                            // click handler, so tapping the words does nothing.
                            Checkbox(
                                checked = dontRemindAgain,
                                onCheckedChange = { dontRemindAgain = it },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = Color(0xFFE15CE6),
                                    uncheckedColor = Color(0xFF676C77)
                                )
                            )
                            Text(
                                text = "Don't remind me again in the future",
                                color = Color(0xFF676C77),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                            )
                        }

                        Spacer(Modifier.height(15.dp))

                        // The button only reports the choice. Closing is left to the caller, as
                        // with the dismiss path.
                        Button(
                            onClick = { onDismiss(dontRemindAgain) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFE15CE6),
                            )
                        ) {
                            Text("I Understand", fontSize = 14.sp, color = Color.White)
                        }

                        Spacer(Modifier.height(15.dp))

                        // The click handler sits on the whole Text, so a tap anywhere on the
                        // sentence opens the browser. The string annotation is not read here.
                        Text(
                            text = buildAnnotatedString {
                                withStyle(style = SpanStyle(color = Color(0xFF676C77))) {
                                    append("For more details, please review the ")
                                }
                                // The annotation opened here is closed by pop() after the styled
                                // span. As a result, the "privacy" tag covers exactly the "Privacy
                                // Policy" characters and not the preceding sentence.
                                pushStringAnnotation(tag = "privacy", annotation = privacyPolicyUrl)
                                withStyle(style = SpanStyle(color = Color(0xFF0077B7), fontWeight = FontWeight.Bold)) {
                                    append("Privacy Policy")
                                }
                                pop()
                            },
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .clickable { showInAppBrowser = true },
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // The overlay is composed inside the dialog content after the scrim box. zIndex(10f)
            // places it above that sibling, so the browser covers the card.
            if (showInAppBrowser) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(10f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The lambda is the browser's close path. Clearing the flag removes the
                    // overlay and re-enables dismiss requests; nothing else resets it.
                    InAppBrowserUtil.InAppBrowser(
                        privacyPolicyUrl,
                        { showInAppBrowser = false })
                }
            }
        }
    }
}
